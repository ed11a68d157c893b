/*
 * Robolectric tests of the Settings screen and of the warning before the advanced modes, driven
 * from MainActivity. start() destroys any running activity and builds a new one, which is how a
 * test checks what survives a restart; openSettings() goes through the options menu. Saving a
 * language ends the process, so saveLanguage installs a SecurityManager that turns the exit into
 * an exception, then checks that MainActivity was started again. tearDown removes any
 * SecurityManager, destroys the activity and resets HostState.
 */
package eu.veltero.maxitools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import eu.veltero.maxitools.core.Settings;
import eu.veltero.maxitools.ui.viewmodels.ProgressViewModel;
import eu.veltero.obdcon.ConnectionType;
import eu.veltero.standin.HostState;
import eu.veltero.standin.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.Locale;

/**
 * The connection type, the language, the log and the warning before the advanced modes, from
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Removes any SecurityManager left behind by a saveLanguage whose Save did not exit, so
        // later tests are not affected by it.
        System.setSecurityManager(null);
        controller.pause().stop().destroy();
        HostState.reset();
    }

    private void start() {
        // Destroys the running activity first, so a second start acts like a restart that keeps
        // what Settings stored.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void openSettings() {
        // Goes through MainActivity.onOptionsItemSelected, which pushes SettingsFragment over the
        // modes screen.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Screen.settle(100);
    }

    private RadioButton radio(int id) {
        return activity.findViewById(id);
    }

    /** Save in Settings ends the process to restart the app: the exit is stopped here. */
    private void saveLanguage(int position) {
        ((Spinner) activity.findViewById(R.id.languageSpinner)).setSelection(position);
        // checkExit turns the exit into a SecurityException that leaves Screen.click; the empty
        // checkPermission overrides let every other check pass, including the one for setting the
        // manager back to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }
        });
        try {
            Screen.click(activity, "Save");
            // Reached only when Save returned without trying to exit.
            fail("the app did not restart");
        } catch (SecurityException exited) {
            System.setSecurityManager(null);
        }
        // Besides exiting, Save must have asked for MainActivity to be started again.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void theConnectionTypeIsKeptAndShownAgain() {
        start();
        openSettings();
        Screen.click(activity, "Wi-Fi");
        // Wi-Fi is stored as ConnectionType.WSA as soon as it is tapped, with no Save.
        assertEquals(ConnectionType.WSA, Settings.Companion.getConnectionType(app));
        start();
        openSettings();
        assertTrue(radio(R.id.wifiRadioButton).isChecked());
        assertFalse(radio(R.id.bluetoothRadioButton).isChecked());
    }

    @Test
    public void usbIsOfferedOnlyWithUsbHostSupport() {
        start();
        openSettings();
        assertFalse(radio(R.id.usbRadioButton).isEnabled());
        // With FEATURE_USB_HOST reported, the freshly started screen enables USB.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        start();
        openSettings();
        assertTrue(radio(R.id.usbRadioButton).isEnabled());
    }

    @Test
    public void anUnknownStoredConnectionTypeFallsBackToBluetooth() {
        // Writes a value that is no ConnectionType straight into the default preferences under the
        // connection-type key.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_connection_type), "Serial").commit();
        start();
        openSettings();
        assertTrue(radio(R.id.bluetoothRadioButton).isChecked());
    }

    @Test
    public void aSavedLanguageIsTheLocaleOfTheNextStart() {
        start();
        openSettings();
        // Spinner position 3 is stored as the code de.
        saveLanguage(3);
        assertEquals("de", Settings.Companion.getSelectedLanguage(app));
        // The next start applies it in MainActivity.onCreate through LocaleHelper, which sets both
        // the default Locale and the resources' configuration checked below.
        start();
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        openSettings();
        assertEquals(3, ((Spinner) activity.findViewById(R.id.languageSpinner)).getSelectedItemPosition());
    }

    @Test
    public void defaultClearsTheSavedLanguage() {
        Settings.Companion.setSelectedLanguage(app, "fr");
        start();
        openSettings();
        // Position 0 is the default entry; saving it stores no language, so getSelectedLanguage
        // returns null.
        saveLanguage(0);
        assertNull(Settings.Companion.getSelectedLanguage(app));
    }

    @Test
    public void anUnknownStoredLanguageSelectsDefault() {
        // A stored code that the spinner does not list falls back to position 0.
        Settings.Companion.setSelectedLanguage(app, "xx");
        start();
        openSettings();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.languageSpinner)).getSelectedItemPosition());
    }

    @Test
    public void theLogShowsTheProgressLines() {
        start();
        // No interface is set up, so Read fails; the log holds each progress line with a > prefix
        // and a newline.
        Screen.click(activity, "Read");
        assertTrue(Screen.waitUntil(() -> Screen.find(activity, "Failed to connect with interface") != null, 5000));
        openSettings();
        TextView log = activity.findViewById(R.id.logTextView);
        assertEquals("> Connecting with interface…\n> Failed to connect with interface\n", log.getText().toString());
    }

    @Test
    public void theLogKeepsTheNewestFiftyLines() {
        start();
        ProgressViewModel progress = new ViewModelProvider(activity).get(ProgressViewModel.class);
        for (int i = 1; i <= 55; i++) progress.addLog("line " + i);
        openSettings();
        String[] lines = ((TextView) activity.findViewById(R.id.logTextView)).getText().toString().split("\n");
        assertEquals(50, lines.length);
        assertEquals("> line 6", lines[0]);
        assertEquals("> line 55", lines[49]);
    }

    @Test
    public void acceptIsEnabledOnlyWhileTickedAndCancelLeavesTheStandardModes() {
        start();
        // With the warning not yet accepted, Advanced opens a dialog whose Accept follows the
        // checkbox each time it is ticked or unticked.
        Screen.click(activity, "Advanced");
        assertFalse(Screen.find(activity, "Accept").isEnabled());
        Screen.click(activity, "I understand the risk");
        assertTrue(Screen.find(activity, "Accept").isEnabled());
        Screen.click(activity, "I understand the risk");
        assertFalse(Screen.find(activity, "Accept").isEnabled());
        // Cancel closes the dialog, keeps the standard modes shown and stores no acceptance.
        Screen.click(activity, "Cancel");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screen.find(activity, "OBD").isShown());
        assertFalse(Settings.Companion.isWarningAccepted(app));
    }

    @Test
    public void anAcceptedWarningIsNotShownAgain() {
        start();
        Screen.click(activity, "Advanced");
        Screen.click(activity, "I understand the risk");
        // Accept stores the acceptance and shows the advanced list; after a restart, Advanced goes
        // straight to that list with no dialog.
        Screen.click(activity, "Accept");
        assertTrue(Screen.find(activity, "ELM327").isShown());
        start();
        Screen.click(activity, "Advanced");
        assertTrue(Screen.find(activity, "ELM327").isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
