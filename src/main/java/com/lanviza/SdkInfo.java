package com.lanviza;

/**
 * Class that keeps SDK information like version
 */
public class SdkInfo {

    /**
     * Tag passed to every Android log call in the native crash handler.
     */
    public static String logTag = "TESTFAIRYSDK";

    public static String testSdkName = "SDK-TEST";

    public static String debugSdkName = "SDK-DEBUG";

    /**
     * Internal SDK build id
     */
    final public static String buildId = "20191015-4c2b8f9";

    /**
     * Agent name, built from the build id
     */
    final public static String agentName = "LanviZa-Agent-" + buildId;

    final public static String version = "1.9.16";

}
