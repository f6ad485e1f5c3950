/*
 * Tests NativeCrashHandler in four ways: its initialize and deinitialize state, how it logs each
 * result code, the Java-side reportNativeCrash path, and a real native crash run in a child JVM.
 * Every test loads the native library first and deinitializes afterwards. Without that, a handler
 * left installed by one test would make the next initialize return ALREADY_INITIALIZED. The
 * recording delegate stores each signal name and backtrace in call order, so one report adds
 * exactly two entries.
 */
package com.lanviza.modules.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lanviza.SdkInfo;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashHandlerTest {

    public static class RecordingDelegate {
        final List<String> received = new ArrayList<>();

        public void didCrash(String signalName, String backtrace) {
            received.add(signalName);
            received.add(backtrace);
        }
    }

    private final RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void loadNativeLibrary() {
        NativeCrashHandler.loadNativeLibrary();
    }

    @After
    public void deinitialize() {
        NativeCrashHandler.deinitializeCrashHandler();
    }

    @Test
    public void initializesOnceUntilDeinitialized() {
        assertEquals(NativeCrashHandler.OK, NativeCrashHandler.initializeCrashHandler(delegate, "test-device"));
        assertEquals(NativeCrashHandler.ALREADY_INITIALIZED,
                NativeCrashHandler.initializeCrashHandler(delegate, "test-device"));

        NativeCrashHandler.deinitializeCrashHandler();
        assertEquals(NativeCrashHandler.OK, NativeCrashHandler.initializeCrashHandler(delegate, "test-device"));
    }

    @Test
    public void logInitializationResultLogsEachCodeAtItsLevelAndNothingForAnother() {
        NativeCrashHandler.logInitializationResult(NativeCrashHandler.OK);
        NativeCrashHandler.logInitializationResult(NativeCrashHandler.ALREADY_INITIALIZED);
        NativeCrashHandler.logInitializationResult(NativeCrashHandler.ERROR_DURING_SIGNAL_HANDLER);
        // 42 matches no result code, and the assertion below expects exactly three entries, so
        // this call must log nothing.
        NativeCrashHandler.logInitializationResult(42);

        List<Integer> levels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SdkInfo.logTag)) {
            levels.add(item.type);
        }
        // The levels follow the call order: OK logs INFO, ALREADY_INITIALIZED logs WARN, and
        // ERROR_DURING_SIGNAL_HANDLER logs ERROR.
        assertEquals(Arrays.asList(Log.INFO, Log.WARN, Log.ERROR), levels);
    }

    @Test
    public void reportNativeCrashHandsTheReversedBacktraceToTheDelegateUntilDeinitialized() {
        NativeCrashHandler.initializeCrashHandler(delegate, "test-device");
        NativeCrashHandler.reportNativeCrash("SIGSEGV", "signal 11\nbacktrace:\n#01 b\n#00 a");
        // Only the lines after "backtrace:" are reversed, so "#01 b\n#00 a" becomes "#00 a\n#01
        // b\n", with every line ending in a newline.
        assertEquals(Arrays.asList("SIGSEGV", "signal 11\nbacktrace:\n#00 a\n#01 b\n"), delegate.received);

        NativeCrashHandler.deinitializeCrashHandler();
        // Cleared so that the search below sees only what the next report logs.
        ShadowLog.clear();
        NativeCrashHandler.reportNativeCrash("SIGSEGV", "signal 11\nbacktrace:\n#00 a");
        // The size is still 2 from the first report, so the delegate was not called after
        // deinitializing, and a Throwable was logged instead.
        assertEquals(2, delegate.received.size());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SdkInfo.logTag)) {
            logged |= item.msg.equals("Throwable during reportNativeCrash") && item.throwable != null;
        }
        assertTrue(logged);
    }

    @Test
    public void exampleHandsANativeCrashToTheDelegateBeforeTheJvmEnds() throws Exception {
        // the child JVM gets this one's flags: surefire's argLine, the pom's testJvmArgs
        List<String> command = new ArrayList<>();
        // Uses the java executable of the running JVM, so the child runs the same runtime.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", NativeCrashExample.class.getName()));
        Process example = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The "\A" delimiter reads the merged stdout and stderr as one token until end of stream.
        // Draining the stream before waitFor keeps the child from blocking on a full pipe.
        String printed = new Scanner(example.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The child is expected to die by the signal, so its exit code is not checked, only that
        // it ended in time.
        assertTrue(example.waitFor(5, TimeUnit.MINUTES));

        // DOTALL lets ".*" cross lines. The match requires the delegate line, then the device and
        // signal header, then "#00" as the first frame, and then some later frame that names
        // crashIntentionally.
        assertTrue(printed, Pattern.compile("didCrash SIGSEGV\ndevice: example-device\nsignal 11 \\(SIGSEGV\\).*\n"
                + "backtrace:\n#00 pc .*#\\d\\d pc [^\n]*crashIntentionally", Pattern.DOTALL).matcher(printed).find());
    }
}
