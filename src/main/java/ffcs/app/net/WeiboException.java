package ffcs.app.net;

/**
 * A failed Weibo call: the server's message and HTTP status, or the I/O error that stopped it
 * (status -1).
 */
public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mStatusCode;

    /**
     * statusCode is the HTTP status of an answer other than 200.
     */
    public WeiboException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
        // -1 marks an I/O failure: no HTTP status was received.
        mStatusCode = -1;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
