/*
 * Loads the native library and installs a crash handler whose delegate prints the signal name and
 * backtrace. It then calls the handler's non-public crashIntentionally, so a native signal ends
 * the JVM after the delegate has printed. NativeCrashHandlerTest runs this class in a child JVM
 * and matches what it printed.
 */
package com.lanviza.modules.crash;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a native crash reaches the delegate, then the JVM ends with the signal, as the app's
 * process ends on a device. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashExample {

    public static class PrintingDelegate {
        public void didCrash(String signalName, String backtrace) {
            System.out.println("didCrash " + signalName + "\n" + backtrace);
            // Flushed before returning because the signal ends the process right after, and the
            // parent test reads this output.
            System.out.flush();
        }
    }

    @Test
    public void crash() throws Exception {
        NativeCrashHandler.loadNativeLibrary();
        int result = NativeCrashHandler.initializeCrashHandler(new PrintingDelegate(), "example-device");
        NativeCrashHandler.logInitializationResult(result);

        // Reflection with setAccessible reaches the non-public method, and the null receiver works
        // because it is static.
        Method crashIntentionally = NativeCrashHandler.class.getDeclaredMethod("crashIntentionally");
        crashIntentionally.setAccessible(true);
        crashIntentionally.invoke(null);
    }
}
