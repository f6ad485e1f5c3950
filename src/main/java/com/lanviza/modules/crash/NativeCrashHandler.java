package com.lanviza.modules.crash;

import android.util.Log;

import com.lanviza.SdkInfo;
import com.lanviza.stacktrace.StackTraces;

import java.lang.reflect.Method;

/**
 * Bridges the native crash signal handler to a delegate:
 * native crashes arrive via {@link NativeCrashHandler#reportNativeCrash(String, String)}
 * and are forwarded to the delegate's {@code didCrash(String, String)} method.
 */
class NativeCrashHandler {

    /**
     * Native crash module is initialized
     */
    public static final int OK = 0;

    /**
     * Native crash module initialization left unchanged, can't initialize twice
     */
    public static final int ALREADY_INITIALIZED = 1;

    /**
     * Native crash module initialization error,
     * signal handler is invalid
     */
    public static final int ERROR_DURING_SIGNAL_HANDLER = 2;

    private static Object delegate = null;
    private static boolean loaded = false;

    /**
     * Loads the native library, once.
     */
    public static void loadNativeLibrary() {
        // The flag is set only after loadLibrary returns. A failed load throws, so a later call
        // tries again.
        if (loaded) return;

        Log.d(SdkInfo.logTag, "Loading native lib");
        System.loadLibrary("lanviza-lib");
        Log.d(SdkInfo.logTag, "Loaded native lib");

        loaded = true;
    }

    /**
     * Initializes native crash handling.
     *
     * @param delegate An object with a {@code didCrash(String, String)} method.
     * @return the result code of the native initialization.
     */
    public static int initializeCrashHandler(Object delegate, String deviceName) {
        Log.v(SdkInfo.logTag, "Native crash handler was initialized with delegate: " + delegate);

        // The delegate stays set even when initialization returns an error code.
        NativeCrashHandler.delegate = delegate;
        return NativeCrashHandler.initialize(deviceName);
    }

    private static native int initialize(String deviceName);

    public static void deinitializeCrashHandler() {
        Log.v(SdkInfo.logTag, "Native crash handler was deinitialized.");

        // Cleared before the native side is torn down. A report arriving afterwards fails on the
        // null delegate and is only logged.
        NativeCrashHandler.delegate = null;
        NativeCrashHandler.deinitialize();
    }

    private static native boolean deinitialize();

    private static native void crashIntentionally();

    public static void logInitializationResult(int nativeCrashHandlingErrorCode) {
        // Codes other than the three constants are silently ignored.
        switch (nativeCrashHandlingErrorCode) {
            case OK:
                Log.i(SdkInfo.logTag, "Native crash handler initialized.");
                break;
            case ALREADY_INITIALIZED:
                Log.w(SdkInfo.logTag, "Native crash handler can't be initialized twice.");
                break;
            case ERROR_DURING_SIGNAL_HANDLER:
                Log.e(SdkInfo.logTag, "Native crash handler couldn't be initialized due to invalid signal handler.");
                break;
            default:
                // do not log anything
        }
    }

    public static void reportNativeCrash(String signalName, String backtrace) {

        // Reversed first, so the log and the delegate both get the reversed text.
        backtrace = StackTraces.reverseBacktrace(backtrace);

        Log.v(SdkInfo.logTag, "Crash occurred in native code: " + signalName + "\n" + backtrace);

        try {
            // Only a method declared on the delegate's own class is found. An inherited or
            // inaccessible method ends in the catch below.
            Method didCrash = delegate.getClass().getDeclaredMethod("didCrash", String.class, String.class);
            didCrash.invoke(delegate, signalName, backtrace);
        } catch (Throwable t) {
            Log.v(SdkInfo.logTag, "Throwable during reportNativeCrash", t);
        }

    }
}
