/*
 * Chooses the template: GET sends a query string, POST a body.
 */
package com.galvano.platform.common.internal.net.http;

public enum HttpMethod {
    GET, POST
}
