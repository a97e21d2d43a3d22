/*
 * Signs and sends OAuth 1.0 requests to the server named by SERVER. getRequestToken and
 * generateAccessToken run the two token exchanges, request makes an ordinary call, and all three
 * go through send. send builds the oauth_* pairs, merges them with the call's own pairs and the
 * URL's query, has signature compute the HMAC-SHA1 value over that set, and puts the oauth pairs
 * into an Authorization header. The call's own pairs go in a form body for POST and in the query
 * for other methods. The single shared instance keeps the consumer pair and the access token
 * between calls, so getAccessToken returns null until generateAccessToken has run. A non-200
 * answer or an I/O error reaches the caller as WeiboException.
 */
package ffcs.app.net;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Weibo client: OAuth 1.0 sign-in (request token, authorize page, access token) and signed
 * calls, all HMAC-SHA1 signed as RFC 5849 describes. The server's base address is the system
 * property weibo.server (ending in '/'), read once when the class loads.
 */
public class Weibo {

    private static final String SERVER = System.getProperty("weibo.server",
            "http://api.t.sina.com.cn/");
    /**
     * Both token URLs are sent as POST by send.
     */
    private static final String URL_REQUEST_TOKEN = SERVER + "oauth/request_token";
    private static final String URL_ACCESS_TOKEN = SERVER + "oauth/access_token";
    public static final String URL_AUTHORIZE = SERVER + "oauth/authorize";

    public static final String APP_KEY = "YOUR_CONSUMER_KEY";
    public static final String APP_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still share
     * one instance.
     */
    private static Weibo sInstance = null;

    /**
     * Stays at APP_KEY and APP_SECRET until setupConsumerConfig replaces it. It signs
     * generateAccessToken and request; getRequestToken uses the pair passed to it instead.
     */
    private String mConsumerKey = APP_KEY;
    private String mConsumerSecret = APP_SECRET;
    private AccessToken mAccessToken = null;
    /**
     * Supplies the oauth_nonce of each request.
     */
    private SecureRandom mRandom = new SecureRandom();

    private Weibo() {
    }

    public static synchronized Weibo getInstance() {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    /** The consumer that signs the access-token exchange and the calls made with request(). */
    public void setupConsumerConfig(String key, String secret) {
        mConsumerKey = key;
        mConsumerSecret = secret;
    }

    /** Asks the server for a new request token, signed by the consumer key and secret given. */
    public RequestToken getRequestToken(Context context, String key, String secret,
            String callbackUrl) throws WeiboException {
        // No token exists yet, so oauth_token is left out and the signing key has an empty second
        // half. The callback URL is sent and signed as oauth_callback.
        String response = send("POST", URL_REQUEST_TOKEN, new WeiboParameters(), key, secret,
                null, callbackUrl);
        return new RequestToken(response);
    }

    /** Exchanges the (authorized) request token for an access token, which this Weibo keeps. */
    public void generateAccessToken(Context context, RequestToken requestToken)
            throws WeiboException {
        // The request token goes into oauth_token, and its secret becomes the second half of the
        // signing key.
        String response = send("POST", URL_ACCESS_TOKEN, new WeiboParameters(), mConsumerKey,
                mConsumerSecret, requestToken, null);
        // Replaces any earlier access token. If the answer lacks oauth_token or
        // oauth_token_secret, that field of the kept token stays null.
        mAccessToken = new AccessToken(response);
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    /** A signed call to url with the given token; returns the server's answer. */
    public String request(Context context, String url, WeiboParameters params,
            String httpMethod, Token token) throws WeiboException {
        // The token comes from the caller, not from mAccessToken. A null token signs with the
        // consumer secret alone.
        return send(httpMethod, url, params, mConsumerKey, mConsumerSecret, token, null);
    }

    private String send(String httpMethod, String url, WeiboParameters params,
            String consumerKey, String consumerSecret, Token token, String callbackUrl)
            throws WeiboException {
        // Upper-cased once because the POST test below compares with "POST"; without this, "post"
        // would take the query-string path.
        String method = httpMethod.toUpperCase();
        // The header is written in this insertion order. signature sorts its own copy, so this
        // order does not change the signature.
        List<String[]> oauth = new ArrayList<String[]>();
        if (callbackUrl != null) {
            oauth.add(new String[] { "oauth_callback", callbackUrl });
        }
        oauth.add(new String[] { "oauth_consumer_key", consumerKey });
        // A random 64-bit value in hex, printed unsigned: nextLong() of -1 gives
        // "ffffffffffffffff".
        oauth.add(new String[] { "oauth_nonce", Long.toHexString(mRandom.nextLong()) });
        oauth.add(new String[] { "oauth_signature_method", "HMAC-SHA1" });
        // Seconds, truncated: 12345 ms becomes "12".
        oauth.add(new String[] { "oauth_timestamp",
                Long.toString(System.currentTimeMillis() / 1000) });
        if (token != null) {
            oauth.add(new String[] { "oauth_token", token.getToken() });
        }
        oauth.add(new String[] { "oauth_version", "1.0" });

        // The call's own pairs, in the order they were added and with duplicates kept. They are
        // used both for signing and for the body or query.
        List<String[]> form = new ArrayList<String[]>();
        for (int i = 0; i < params.size(); i++) {
            form.add(new String[] { params.getKey(i), params.getValue(i) });
        }

        // The signed parameters: the oauth ones, the URL's query and the request's own.
        List<String[]> signed = new ArrayList<String[]>(oauth);
        signed.addAll(form);
        // The URL's query pairs are signed too. They are form-decoded first so that signature
        // re-encodes them the same way as the other pairs. For example, "?a=1&b&&c=x+y" yields
        // (a,1), (b,"") and (c,"x y"), and the empty piece between the two '&' is skipped.
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    signed.add(new String[] { Token.decode(name), Token.decode(value) });
                }
            }
        }
        // With no token, the second half of the key stays empty.
        String tokenSecret = token == null ? null : token.getSecret();
        // Added only after signed was copied, so the signature never covers itself but is still
        // sent in the header.
        oauth.add(new String[] { "oauth_signature",
                signature(method, url, signed, consumerSecret, tokenSecret) });

        // Each name and value is percent-encoded and quoted, and the pairs are joined by ", ", as
        // in OAuth oauth_consumer_key="k", oauth_nonce="1f".
        StringBuilder header = new StringBuilder("OAuth ");
        for (int i = 0; i < oauth.size(); i++) {
            if (i > 0) {
                header.append(", ");
            }
            header.append(encode(oauth.get(i)[0])).append("=\"")
                    .append(encode(oauth.get(i)[1])).append('"');
        }

        // Encoded by the same encode that the signature used, so the bytes sent match the bytes
        // signed.
        String body = join(form);
        String target = url;
        // Non-POST calls carry the form in the query, appended with '&' if the URL already has a
        // query. GET ".../x?a=1" with (b,2) becomes ".../x?a=1&b=2". The signature is unaffected
        // because baseUri drops the query and these pairs were already in signed.
        if (!method.equals("POST") && body.length() > 0) {
            target = url + (q >= 0 ? "&" : "?") + body;
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(target).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Authorization", header.toString());
            // Only POST writes a body; an empty form writes zero bytes.
            if (method.equals("POST")) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = con.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Anything but 200, including other 2xx codes, counts as a failure.
            int status = con.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // readAll turns a null error stream into "". The status line is then used instead,
                // for example "401 Unauthorized".
                String message = readAll(con.getErrorStream());
                if (message.length() == 0) {
                    message = status + " " + con.getResponseMessage();
                }
                throw new WeiboException(message, status);
            }
            return readAll(con.getInputStream());
        } catch (IOException e) {
            // The cause constructor sets the status to -1, which is how callers tell an I/O error
            // from a server refusal.
            throw new WeiboException(e.toString(), e);
        } finally {
            if (con != null) {
                // Runs on every path, including after a WeiboException is thrown.
                con.disconnect();
            }
        }
    }

    /**
     * The HMAC-SHA1 signature of RFC 5849 3.4: the base string is the method, the URL without
     * its query and the sorted, encoded parameters; the key is the two encoded secrets.
     */
    static String signature(String method, String url, List<String[]> params,
            String consumerSecret, String tokenSecret) {
        // Pairs are encoded before sorting, so the order is by encoded text. "a b" and "a+" become
        // "a%20b" and "a%2B", and "a%20b" sorts first because '0' comes before 'B'.
        List<String[]> sorted = new ArrayList<String[]>();
        for (String[] p : params) {
            sorted.add(new String[] { encode(p[0]), encode(p[1]) });
        }
        // Equal names fall back to comparing values, so (a,2),(a,1) become a=1&a=2.
        Collections.sort(sorted, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] p : sorted) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(p[0]).append('=').append(p[1]);
        }
        String base = method.toUpperCase() + "&" + encode(baseUri(url)) + "&"
                + encode(normalized.toString());
        // A consumer secret "cs" with no token secret gives the key "cs&"; the '&' stays even when
        // the second half is empty.
        String key = encode(consumerSecret) + "&"
                + (tokenSecret == null ? "" : encode(tokenSecret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(base.getBytes("UTF-8"));
            // SHA-1 gives 20 bytes, which Base64 turns into 28 characters. NO_WRAP keeps them free
            // of line breaks for the header.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scheme and host in lower case, the port only when it is not the scheme's default. */
    private static String baseUri(String url) {
        try {
            URL u = new URL(url);
            String scheme = u.getProtocol().toLowerCase();
            int port = u.getPort();
            boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80)
                    || (scheme.equals("https") && port == 443);
            String path = u.getPath().length() == 0 ? "/" : u.getPath();
            return scheme + "://" + u.getHost().toLowerCase() + (defaultPort ? "" : ":" + port)
                    + path;
        } catch (IOException e) {
            // MalformedURLException is an IOException. Because signature runs before send's try
            // block, a malformed url leaves send as this unchecked exception, not as a
            // WeiboException.
            throw new IllegalArgumentException(url, e);
        }
    }

    /**
     * Empty input gives "", so a call with no parameters adds nothing to the query and sends an
     * empty POST body.
     */
    private static String join(List<String[]> params) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(p[0])).append('=').append(encode(p[1]));
        }
        return sb.toString();
    }

    /** RFC 3986 percent-encoding: everything but letters, digits and -._~ */
    private static String encode(String s) {
        try {
            // URLEncoder produces form encoding, and the replacements turn it into RFC 3986 form:
            // "a b*~" first becomes "a+b*%7E" and then "a%20b%2A~". A literal '+' in the input was
            // already encoded as %2B, so the first replacement only changes spaces.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects all bytes before decoding, so a multi-byte UTF-8 character split between two
     * 4096-byte reads still decodes whole. The stream is closed here.
     */
    private static String readAll(InputStream is) throws IOException {
        // getErrorStream can return null when there is no error body.
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toString("UTF-8");
    }
}
