/*
 * Robolectric tests of MainActivity right after start: which mode buttons show and which are
 * enabled, the scheme preview after picking a mode, and the log file. The activity is built in
 * field initialisers, so JUnit's fresh instance per test gives each test its own started activity;
 * tearDown destroys it and resets HostState.
 */
package eu.veltero.maxitools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageSwitcher;
import android.widget.ImageView;

import eu.veltero.logger.Logger;
import eu.veltero.maxitools.core.Settings;
import eu.veltero.standin.HostState;
import eu.veltero.standin.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen at start, the preview of the picked mode, the log file. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        HostState.reset();
    }

    @Test
    public void startShowsTheModesWithOnlyReadEnabledAndAnEmptyPreview() {
        assertTrue(Screen.find(activity, "OBD").isShown());
        assertTrue(Screen.find(activity, "K-Line").isShown());
        assertTrue(Screen.find(activity, "Advanced").isShown());
        assertTrue(Screen.find(activity, "Read").isEnabled());
        assertFalse(Screen.find(activity, "Save").isEnabled());
        assertFalse(Screen.find(activity, "Clear").isEnabled());
        assertFalse(Screen.find(activity, "Diagnose").isEnabled());
        assertNull(shownPreview());
    }

    @Test
    public void pickingObdShowsItsSchema() {
        Screen.click(activity, "OBD");
        assertTrue(Screen.waitUntil(() -> shownPreview() != null, 3000));
    }

    @Test
    public void aQuicklyFollowingChoiceKeepsItsPreview() {
        // Accepted beforehand, so Advanced needs no warning dialog.
        Settings.Companion.setWarningAccepted(activity, true);
        Screen.find(activity, "OBD").performClick();
        Screen.find(activity, "Advanced").performClick();
        // Advanced has no preview, so a schema still loading for OBD must not appear after it: the
        // test expects none after 1 s.
        Screen.settle(1000);
        assertNull(shownPreview());
    }

    @Test
    public void theLogIsWrittenToItsFile() throws Exception {
        Logger.addLog(Logger.Tag.App, "A line for the file");
        // The line is read back right after addLog, so it must already be in logs/maxi_log.log, in
        // the form Log [App] (calling file) - text.
        File file = new File(activity.getExternalFilesDir(null), "logs/maxi_log.log");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Log [App] (StartTest.java) - A line for the file"));
    }

    /**
     * Returns the drawable of the ImageSwitcher's current view; null means no scheme is shown.
     */
    private Object shownPreview() {
        ImageSwitcher preview = activity.findViewById(R.id.schemePreview);
        return ((ImageView) preview.getCurrentView()).getDrawable();
    }
}
