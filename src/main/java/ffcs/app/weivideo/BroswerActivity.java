/*
 * Drives a web-based sign-in. A background thread obtains a request token and loads the authorize
 * page into the WebView, and the Next button then exchanges that token for an access token and
 * hands the video path on to UploadActivity. mWeibo and mRequestToken are written by that thread
 * and read by the click handler on the UI thread. loadurl is the single route to the WebView,
 * posting each load to the UI thread.
 */
package ffcs.app.weivideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import ffcs.app.net.RequestToken;
import ffcs.app.net.Weibo;
import ffcs.app.net.WeiboException;

/**
 * 登入activity
 */
public class BroswerActivity extends BaseActivity {
	private final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private Weibo mWeibo = null;
	private RequestToken mRequestToken = null;

	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	private ImageButton mBtnBack;
	private Button mNextButton;
	private String mVideopath;

	@Override
	public void onCreateInit(Bundle savedInstanceState) {
		setContentView(R.layout.mybroswer);

		Intent intent = getIntent();
		// The video path is only carried through; it is forwarded unchanged in the Intent to
		// UploadActivity.
		mVideopath = intent.getStringExtra("videopath");

		mNextButton = (Button) findViewById(R.id.btnNext);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no network, confirming the dialog closes this screen rather than retrying.
				if (!FileOperationUtils.isNetworkAvailable(BroswerActivity.this)) {
					AlertDialog.Builder builders = new AlertDialog.Builder(
							BroswerActivity.this);
					builders.setTitle("温馨提示");
					builders.setMessage("网络未连接，请求失败。");
					builders.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									BroswerActivity.this.finish();
								}
							});
					builders.show();

				} else if (mWeibo != null && mRequestToken != null) {
					try {
						// The access-token exchange runs here on the UI thread inside the click
						// handler. On WeiboException the user sees the message and stays on this
						// page, so Next can be pressed again.
						mWeibo.generateAccessToken(BroswerActivity.this,
								mRequestToken);
						
						Intent intent = new Intent();
						intent.putExtra("videopath", mVideopath);
						intent.setClass(BroswerActivity.this,
								UploadActivity.class);
						startActivity(intent);
						// Finishing removes this screen from the back stack, so Back from the
						// upload screen does not return to the sign-in page.
						finish();
					} catch (WeiboException e) {
						e.printStackTrace();
						Toast.makeText(BroswerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mBtnBack = (ImageButton) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		init();
	}

	public void init() {
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(BroswerActivity.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, and returning true tells it the app
				// handled the navigation, so the page never leaves for an external browser.
				loadurl(view, url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}
		});
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("数据载入中，请稍候！");

		// Fetches the request token off the UI thread and then loads the authorize page, or shows
		// why it failed. Until it succeeds, mRequestToken is null and Next does nothing.
		new Thread() {
			public void run() {
				mWeibo = Weibo.getInstance();
				mWeibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
				try {
					mRequestToken = mWeibo.getRequestToken(BroswerActivity.this, Weibo.APP_KEY, Weibo.APP_SECRET, Weibo.URL_AUTHORIZE);
					// The authorize URL carries the request token as its oauth_token query
					// parameter.
					String str = Weibo.URL_AUTHORIZE + "?oauth_token="+ mRequestToken.getToken();
					loadurl(mWebView, str);
				} catch (final WeiboException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(BroswerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 加载URL
	 * 
	 * @param view
	 * @param url
	 */
	public void loadurl(final WebView view, final String url) {
		// A WebView must only be touched on the UI thread, and this method is also called from the
		// background token thread.
		runOnUiThread(new Runnable() {
			public void run() {
				view.loadUrl(url);
			}
		});
	}
}
