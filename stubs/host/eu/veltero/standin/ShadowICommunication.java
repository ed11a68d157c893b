package eu.veltero.standin;

import eu.veltero.obdcon.ICommunication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the obdcon native library's side of ICommunication (see ShadowConnection): the
 * library is told each transport error; it keeps the code of the last one.
 */
@Implements(ICommunication.class)
public class ShadowICommunication {
    static volatile int lastErrorCode;

    @Implementation
    protected void onSetLastError(String message, int code) {
        lastErrorCode = code;
    }
}
