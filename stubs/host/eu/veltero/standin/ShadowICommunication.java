package eu.veltero.standin;

import eu.veltero.obdcon.ICommunication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the obdcon native library's side of ICommunication (see ShadowConnection): the
 * library is told each transport error; nothing in the app asks the library for it again.
 */
@Implements(ICommunication.class)
public class ShadowICommunication {
    @Implementation
    protected void onSetLastError(String message, int code) {
    }
}
