/*
 * Carries a non-2xx status with the body and URL as public fields, and the message joins them;
 * status 404, for example, gives "HTTP 404 from " + url + ": " + body.
 */
package com.evmetor.sdk.exceptions;

/**
 * The server answered with a status that is not 2xx. The message holds the status and the body.
 */
public class HttpResponseException extends EvmetorException {
    public final int httpReturnCode;
    public final String httpResponse;
    public final String url;

    public HttpResponseException(int httpReturnCode, String httpResponse, String url) {
        super("HTTP " + httpReturnCode + " from " + url + ": " + httpResponse);
        this.httpReturnCode = httpReturnCode;
        this.httpResponse = httpResponse;
        this.url = url;
    }
}
