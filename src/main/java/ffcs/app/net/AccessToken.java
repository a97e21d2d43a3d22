package ffcs.app.net;

/**
 * The access token that Weibo.generateAccessToken receives in exchange for an authorized request
 * token.
 */
public class AccessToken extends Token {

    /**
     * Parses the same oauth_token and oauth_token_secret pair as any Token.
     */
    public AccessToken(String response) {
        super(response);
    }
}
