package com.galvano.platform.common.log;

/**
 * DEBUG is declared first: a level at or below DEBUG's ordinal logs debug output.
 */
public enum LogLevel {
    DEBUG,
    RELEASE;

    /**
     * 1 is DEBUG; any other code is RELEASE.
     */
    public static LogLevel valueOf(int code) {
        return code == 1 ? DEBUG : RELEASE;
    }
}
