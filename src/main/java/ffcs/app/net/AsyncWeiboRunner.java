package ffcs.app.net;

import android.content.Context;

import java.io.IOException;

/**
 * Runs a Weibo request with the current access token on a thread of its own and reports the result
 * to the listener from that thread. Only WeiboException reaches the listener; onIOException is
 * never called from here.
 */
public class AsyncWeiboRunner {

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onError(WeiboException e);
    }

    private Weibo mWeibo;

    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }

    public void request(final Context context, final String url,
            final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The token is read from mWeibo at call time, so it must be set before request
                    // is invoked.
                    String resp = mWeibo.request(context, url, params, httpMethod,
                            mWeibo.getAccessToken());
                    listener.onComplete(resp);
                } catch (WeiboException e) {
                    listener.onError(e);
                }
            }
        }.start();
    }
}
