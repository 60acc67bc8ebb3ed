/*
 * Holds the Joyple SDK version as a public compile-time string constant.
 */
package com.galvano.platform;

public class GalvanoConfig {
    public static final String JOYPLE_SDK_VERSION = "2.23.0";
}
