package eu.veltero.standin;

import androidx.lifecycle.ViewModelProvider;

import com.ftdi.j2xx.D2xxManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * What one run under Robolectric leaves behind in the process for the next: the interface
 * stand-ins' links and the obdcon stand-in's connections, and the Application that lifecycle's
 * AndroidViewModelFactory keeps in a static field (Robolectric makes a new Application for every
 * run, and a kept one would hand the next run's view models the last run's settings).
 */
public final class HostState {
    private HostState() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ShadowConnection.reset();
        ShadowRfcommSocket.resetLinks();
        D2xxManager.detachAll();
    }
}
