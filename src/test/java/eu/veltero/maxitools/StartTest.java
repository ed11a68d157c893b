package eu.veltero.maxitools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageSwitcher;
import android.widget.ImageView;

import eu.veltero.standin.HostState;
import eu.veltero.standin.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 12: the main screen at start, and the preview of the picked mode. */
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

    private Object shownPreview() {
        ImageSwitcher preview = activity.findViewById(R.id.schemePreview);
        return ((ImageView) preview.getCurrentView()).getDrawable();
    }
}
