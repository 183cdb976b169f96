package uk.co.beldanor.lib.networking.http.exception;

/**
 * The server answered with a status other than 200.
 */
public class HttpFailException extends Exception {

    public HttpFailException(int statusCode) {
        super("HTTP status " + statusCode);
    }
}
