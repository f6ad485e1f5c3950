/*
 * Holds fixed, compile-time constants for the SDK package, among them the key and name suffix of
 * an NDK support extension; nothing here changes at runtime.
 */
package com.lanviza.sdk;

public final class SdkConstants {

    public static final boolean ENABLED = false;

    public static final String PACKAGE_NAME = "com.lanviza.sdk";

    public static final String BUILD_TYPE = "release";

    public static final String NDK_SUPPORT_EXTENSION_KEY = "ndkSupportExtension";
    public static final int NO_VALUE = -1;

    public static final String NDK_SUPPORT_EXTENSION_SUFFIX = "-ndk-support-extension";
}
