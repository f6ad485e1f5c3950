/*
 * lanviza-lib: the native side of com.lanviza.modules.crash.NativeCrashHandler. Its handler for
 * the fatal signals hands each crash to NativeCrashHandler.reportNativeCrash(String, String).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <unwind.h>

/* the result codes of NativeCrashHandler */
#define OK 0
#define ALREADY_INITIALIZED 1
#define ERROR_DURING_SIGNAL_HANDLER 2

#define MAX_FRAMES 64

static const int signals[] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
#define NUM_SIGNALS (sizeof(signals) / sizeof(signals[0]))

static struct sigaction previous[NUM_SIGNALS];
static int installed = 0;

static JavaVM *vm;
static jclass handlerClass;
static jmethodID reportNativeCrash;
static char device[256];
static char report[16384];

static const char *signalName(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        case SIGABRT: return "SIGABRT";
        default: return "UNKNOWN";
    }
}

struct frames {
    uintptr_t pcs[MAX_FRAMES];
    int count;
};

static _Unwind_Reason_Code collectFrame(struct _Unwind_Context *context, void *arg) {
    struct frames *frames = arg;
    uintptr_t pc = _Unwind_GetIP(context);
    if (pc != 0) {
        frames->pcs[frames->count++] = pc;
    }
    return frames->count < MAX_FRAMES ? _URC_NO_REASON : _URC_END_OF_STACK;
}

static void restorePreviousActions(int count) {
    for (int i = 0; i < count; i++) {
        sigaction(signals[i], &previous[i], NULL);
    }
    installed = 0;
}

static void onCrash(int sig, siginfo_t *info, void *context) {
    struct frames frames = {.count = 0};
    _Unwind_Backtrace(collectFrame, &frames);

    int length = snprintf(report, sizeof(report),
                          "device: %s\nsignal %d (%s), fault addr %p\nbacktrace:\n",
                          device, sig, signalName(sig), info->si_addr);
    /* outermost frame first: StackTraces.reverseBacktrace puts #00 first */
    for (int i = frames.count - 1; i >= 0 && length < (int) sizeof(report); i--) {
        Dl_info dl;
        const char *library = "<unknown>", *symbol = "???";
        uintptr_t pc = frames.pcs[i], offset = 0;
        if (dladdr((void *) pc, &dl)) {
            if (dl.dli_fname) library = dl.dli_fname;
            if (dl.dli_sname) {
                symbol = dl.dli_sname;
                offset = pc - (uintptr_t) dl.dli_saddr;
            }
            pc -= (uintptr_t) dl.dli_fbase;
        }
        length += snprintf(report + length, sizeof(report) - length,
                           "#%02d pc %016lx  %s (%s+%lu)\n",
                           i, (unsigned long) pc, library, symbol, (unsigned long) offset);
    }

    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
        (*env)->CallStaticVoidMethod(env, handlerClass, reportNativeCrash,
                                     (*env)->NewStringUTF(env, signalName(sig)),
                                     (*env)->NewStringUTF(env, report));
    }

    /* the process ends as it would have without this handler */
    restorePreviousActions(NUM_SIGNALS);
    if (info->si_code <= 0) raise(sig);
}

JNIEXPORT jint JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_initialize(JNIEnv *env, jclass clazz,
                                                             jstring deviceName) {
    if (installed) return ALREADY_INITIALIZED;

    const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
    snprintf(device, sizeof(device), "%s", name);
    (*env)->ReleaseStringUTFChars(env, deviceName, name);

    /* a class looked up by name from the crashing thread may not be found: keep it */
    (*env)->GetJavaVM(env, &vm);
    if (handlerClass == NULL) handlerClass = (*env)->NewGlobalRef(env, clazz);
    reportNativeCrash = (*env)->GetStaticMethodID(env, clazz, "reportNativeCrash",
                                                  "(Ljava/lang/String;Ljava/lang/String;)V");

    struct sigaction action = {.sa_sigaction = onCrash, .sa_flags = SA_SIGINFO};
    sigemptyset(&action.sa_mask);
    for (int i = 0; i < (int) NUM_SIGNALS; i++) {
        if (sigaction(signals[i], &action, &previous[i]) != 0) {
            restorePreviousActions(i);
            return ERROR_DURING_SIGNAL_HANDLER;
        }
    }
    installed = 1;
    return OK;
}

JNIEXPORT jboolean JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_deinitialize(JNIEnv *env, jclass clazz) {
    if (!installed) return JNI_FALSE;
    restorePreviousActions(NUM_SIGNALS);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_crashIntentionally(JNIEnv *env, jclass clazz) {
    int *volatile pointer = NULL;
    *pointer = 1;
}
