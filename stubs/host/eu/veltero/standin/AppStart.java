package eu.veltero.standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import eu.veltero.maxitools.MainActivity;
import eu.veltero.maxitools.R;
import eu.veltero.maxitools.core.Settings;
import eu.veltero.obdcon.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Permission;

/**
 * The app's start under Robolectric, its host (the README's start command). It starts the
 * interface stand-in on this machine (over Wi-Fi, paired over Bluetooth and attached over USB),
 * opens MainActivity, does the clicks given in -Dclicks (texts on screen, "menu:Settings",
 * "language:Deutsch" to pick from the language list, "back"), prints what the screen shows after each and writes a PNG of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ObdInterfaceStandIn obd = new ObdInterfaceStandIn(
                System.getProperty("interface", "4.0"), System.getProperty("firmware", "3.13"));
        obd.errorCodes = System.getProperty("errors", "0102");
        for (String pinVolts : System.getProperty("voltages", "16=12.6,1=0.5,3=5.0,6=2.5").split(",")) {
            String[] pair = pinVolts.split("=");
            obd.pinVoltages.put(Integer.parseInt(pair[0].trim()), Double.parseDouble(pair[1].trim()));
        }
        Interfaces.listenOnWifi(obd);
        Interfaces.pairBluetooth(Interfaces.BLUETOOTH_NAME, obd);
        Interfaces.attachUsb(obd);
        Settings.Companion.setConnectionType(RuntimeEnvironment.getApplication(),
                ConnectionType.valueOf(System.getProperty("connection", "WSA")));

        // The app ends its process to restart (Settings, language Save): here it is started anew
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        // A failed click ends the run too: the guard is taken down and the stand-in closed
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Screen.settle(500);
            System.out.println("== MainActivity\n" + Screen.describe(activity));
            String clicks = System.getProperty("clicks", "");
            for (String click : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
                try {
                    if (click.equals("menu:Settings")) {
                        shadowOf(activity).clickMenuItem(R.id.settings);
                    } else if (click.startsWith("language:")) {
                        Spinner languages = activity.findViewById(R.id.languageSpinner);
                        for (int i = 0; i < languages.getCount(); i++) {
                            if (languages.getItemAtPosition(i).equals(click.substring(9))) languages.setSelection(i);
                        }
                    } else if (click.equals("back")) {
                        activity.getOnBackPressedDispatcher().onBackPressed();
                    } else {
                        Screen.click(activity, click);
                    }
                } catch (SecurityException exit) {
                    System.out.println("== the app ended its process to restart");
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(MainActivity.class).setup();
                    activity = controller.get();
                }
                Screen.settle(Long.getLong("wait", 1500));
                System.out.println("== after '" + click + "'\n" + Screen.describe(activity));
            }
            System.out.println("== interface stand-in: saved mode " + obd.savedMode + ", multiplexer " + obd.savedMultiplexerMode);

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to target/screen.png");
        } finally {
            System.setSecurityManager(null);
            obd.close();
        }
    }
}
