package com.galvano.platform.common.internal.net.http;

/**
 * FORM sends parameters form-encoded; JSON sends them as one JSON body.
 */
public enum HttpContentType {
    FORM, JSON
}
