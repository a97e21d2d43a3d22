package ffcs.app.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * An OAuth 1.0 token and its secret, read from a server answer of the form
 * oauth_token=...&oauth_token_secret=... (other parameters are ignored).
 */
public class Token {

    private String mToken;
    private String mSecret;

    /**
     * Pairs with no '=' are skipped, a repeated name keeps its last value, and a token or secret
     * missing from the answer stays null. Names and values are form-decoded, so '+' becomes a
     * space.
     */
    public Token(String response) {
        for (String pair : response.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = decode(pair.substring(0, eq));
            String value = decode(pair.substring(eq + 1));
            if (name.equals("oauth_token")) {
                mToken = value;
            } else if (name.equals("oauth_token_secret")) {
                mSecret = value;
            }
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }

    /** Form decoding (UTF-8), also used by Weibo for a URL's query. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
