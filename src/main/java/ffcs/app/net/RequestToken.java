/*
 * Request-token type; construction is handed entirely to Token along with the raw response string.
 */
package ffcs.app.net;

public class RequestToken extends Token {

    public RequestToken(String response) {
        super(response);
    }
}
