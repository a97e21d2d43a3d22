package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.TextView;

import ffcs.app.net.AsyncWeiboRunner;
import ffcs.app.net.RequestToken;
import ffcs.app.net.Weibo;
import ffcs.app.net.WeiboException;
import ffcs.app.net.WeiboParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StandInServer;

/**
 * 分享、登入、上传（ShareActivity、BroswerActivity、UploadActivity）与 AsyncWeiboRunner，对着本机的替身服务器
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {
	/**
	 * Success message of the upload dialog; the wifi test waits until the latest dialog shows it.
	 */
	private static final String SENT = "您的视频已经分享到土豆网。";
	// 每个 JVM 一个替身：Weibo 的地址在类第一次加载时就定下了
	private static StandInServer sServer;

	@BeforeClass
	public static void startServer() throws IOException {
		// Only the first call creates the server and sets the properties; later calls in the same
		// JVM keep both.
		if (sServer == null) {
			sServer = new StandInServer(0, Files.createTempDirectory("standin").toFile());
			System.setProperty("weibo.server", sServer.getBaseUrl());
			System.setProperty("tudou.api", sServer.getTudouApiUrl());
		}
	}

	@Test
	public void wifiSignInAndUploadReachTheStandIn() throws Exception {
		// Wifi is up and mobile is down, so sharing goes straight to the browser without the
		// mobile-data question seen in the other test.
		network(true, false);
		Activity share = share(video("a", 1));
		share.findViewById(R.id.btnShareToTuDou).performClick();
		Intent toBrowser = started(share, BroswerActivity.class);
		Activity browser = Robolectric.buildActivity(BroswerActivity.class, toBrowser).setup().get();
		ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webView1));
		// 授权页交给界面线程打开：主线程处理消息之前，WebView 还没有加载
		for (int i = 0; i < 600 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		assertNull(web.getLastLoadedUrl());
		await(() -> web.getLastLoadedUrl() != null);
		// The loaded page is the authorize address with the request token appended.
		assertTrue(web.getLastLoadedUrl().startsWith(Weibo.URL_AUTHORIZE + "?oauth_token="));
		get(web.getLastLoadedUrl()); // 用户在页面上点了“授权”
		browser.findViewById(R.id.btnNext).performClick();
		Activity upload = Robolectric.buildActivity(UploadActivity.class, started(browser, UploadActivity.class)).setup().get();
		assertTrue(browser.isFinishing());

		upload.findViewById(R.id.btnUpload).performClick();
		await(() -> SENT.equals(message()));
		// The server keeps the upload under the video's name with a .flv extension, and its first
		// three bytes must be the FLV signature.
		File stored = new File(sServer.getStoreDir(), "a.flv");
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(stored)) {
			in.read(head);
		}
		assertEquals("FLV", new String(head, "ISO-8859-1"));
		// Both size labels equal the stored file's length, so the whole file was reported as sent.
		assertEquals("文件原始大小：" + stored.length(), text(upload, R.id.tvTotalSize));
		assertEquals("已经上传大小：" + stored.length(), text(upload, R.id.tvCurrentSize));
		// Confirming the success dialog and running the main looper finishes the upload screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(upload.isFinishing());
	}

	@Test
	public void shareAndNextFollowTheNetwork() {
		network(false, false);
		Activity share = share("/sdcard/weivideo/b.mp4");
		share.findViewById(R.id.btnShareToTuDou).performClick();
		// With no network, sharing only shows an error dialog and starts nothing.
		assertEquals("网络链接错误，请检查网络设置。 错误ID=40", message());
		assertNull(shadowOf(share).getNextStartedActivity());

		network(false, true);
		share.findViewById(R.id.btnShareToTuDou).performClick();
		// On mobile only, a confirmation is asked first. The browser starts only after its
		// positive button, and it carries the same videopath.
		assertEquals("您的网络连接并不是Wifi连接，上传视频会带来流量，是否继续?", message());
		assertNull(shadowOf(share).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent toBrowser = started(share, BroswerActivity.class);
		assertEquals("/sdcard/weivideo/b.mp4", toBrowser.getStringExtra("videopath"));

		// 登入页：网络断了，下一步只给出提示，确定后关闭
		Activity browser = Robolectric.buildActivity(BroswerActivity.class, toBrowser).setup().get();
		// The network is cut after the browser screen opened, so its Next button meets no
		// connection.
		network(false, false);
		browser.findViewById(R.id.btnNext).performClick();
		assertEquals("网络未连接，请求失败。", message());
		assertNull(shadowOf(browser).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void refusedUploadShowsItsError() throws Exception {
		// Signs in through Weibo directly before the upload screen is built.
		signIn();
		Activity upload = Robolectric.buildActivity(UploadActivity.class,
				new Intent().putExtra("videopath", video("c", 10))).setup().get();
		upload.findViewById(R.id.btnUpload).performClick();
		// 上传地址已给出，视频开始转换时替身停了：上传被拒绝连接；之后在同一端口重启它
		File flv = new File(FileOperationUtils.getWeiVideoFolder(), "c.flv");
		// Polls about every millisecond, up to 30000 times, for the .flv to appear in the weivideo
		// folder, which marks the start of conversion.
		for (int i = 0; i < 30000 && !flv.exists(); i++) {
			Thread.sleep(1);
		}
		int port = sServer.getPort();
		// Stopping the server here makes the later upload connection fail.
		sServer.stop();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Same port and store directory as before, so the fixed addresses and later tests keep
		// working.
		sServer = new StandInServer(port, sServer.getStoreDir());
		assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
		// Nothing named c.flv reached the server's store.
		assertTrue(!new File(sServer.getStoreDir(), "c.flv").exists());
	}

	@Test
	public void signInAndUploadAddressShowWhyTheyFailed() throws Exception {
		network(true, false);
		signIn();
		int port = sServer.getPort();
		sServer.stop();
		// The finally block restarts the server even if an assertion fails, so the following tests
		// still find it.
		try {
			// Building the browser screen starts a token request, which fails against the stopped
			// server and shows a toast.
			Robolectric.buildActivity(BroswerActivity.class, new Intent().putExtra("videopath", "/sdcard/weivideo/d.mp4")).setup();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
			// Clears the toast record so the next await waits for the upload's own toast.
			ShadowToast.reset();
			Activity upload = Robolectric.buildActivity(UploadActivity.class,
					new Intent().putExtra("videopath", "/sdcard/weivideo/d.mp4")).setup().get();
			upload.findViewById(R.id.btnUpload).performClick();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			sServer = new StandInServer(port, sServer.getStoreDir());
		}
	}

	@Test
	public void downloadReportsItsEndOrItsError() throws Exception {
		RequestToken token = Weibo.getInstance().getRequestToken(context(), Weibo.APP_KEY, Weibo.APP_SECRET, Weibo.URL_AUTHORIZE);
		final List<Integer> got = new ArrayList<Integer>();
		// The handler on the main looper records each message's what. It runs only inside idle, so
		// the list is written on the test thread.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		File saved = File.createTempFile("page", ".html");
		FileOperationUtils.AsynDownloadFile(handler, Weibo.URL_AUTHORIZE + "?oauth_token=" + token.getToken(), saved.getPath());
		// The first message reported is the total size, and the saved page holds the request
		// token.
		await(() -> got.contains(FileOperationUtils.FILE_OPERATION_UTILS_DOWNLOAD_FILE_STATUS_OK));
		assertEquals(FileOperationUtils.FILE_OPERATION_UTILS_DOWNLOAD_FILE_TOTAL_SIZE, (int) got.get(0));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains(token.getToken()));
		got.clear();
		// A missing path on the server ends with the error status instead.
		FileOperationUtils.AsynDownloadFile(handler, sServer.getBaseUrl() + "no/such/file", saved.getPath());
		await(() -> got.contains(FileOperationUtils.FILE_OPERATION_UTILS_DOWNLOAD_FILE_STATUS_ERROR));
	}

	@Test
	public void weiboRunnerHandsAnswerOrErrorToListener() throws Exception {
		signIn();
		final Object[] got = new Object[2];
		AsyncWeiboRunner.RequestListener listener = new AsyncWeiboRunner.RequestListener() {
			public void onComplete(String response) {
				answer(response);
			}

			public void onIOException(IOException e) {
				answer(e);
			}

			public void onError(WeiboException e) {
				answer(e);
			}

			private void answer(Object answer) {
				// The thread is stored before the answer, since the await below ends as soon as
				// the answer is set.
				got[1] = Thread.currentThread();
				got[0] = answer;
			}
		};
		AsyncWeiboRunner runner = new AsyncWeiboRunner(Weibo.getInstance());
		String url = sServer.getBaseUrl() + "statuses/update.json";
		WeiboParameters params = new WeiboParameters();
		params.add("status", "新视频");
		runner.request(context(), url, params, "POST", listener);
		await(() -> got[0] != null);
		assertTrue(String.valueOf(got[0]), ((String) got[0]).contains("\"text\":\"新视频\""));
		// 请求在自己的线程里做，不占调用者（界面）的线程
		assertTrue(got[1] != Thread.currentThread());
		got[0] = null;
		// Empty parameters make the server reply 400, which arrives as a WeiboException carrying
		// that status.
		runner.request(context(), url, new WeiboParameters(), "POST", listener);
		await(() -> got[0] != null);
		assertEquals(400, ((WeiboException) got[0]).getStatusCode());
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets both the Wifi and the mobile entries each time, so no state from an earlier call
	 * remains.
	 */
	private static void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo info(int type, boolean up) {
		// Connected or disconnected in both the detailed and the plain state, with subtype 0 and
		// marked available.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** 用户手机上的视频：weivideo 目录里几秒的 .mp4 */
	private static String video(String name, int seconds) throws Exception {
		// Creates the external storage directory before the file path under weivideo is used.
		Environment.getExternalStorageDirectory().mkdirs();
		File file = new File(FileOperationUtils.getWeiVideoFolder(), name + ".mp4");
		// ffmpeg from the PATH renders its 240x160 test pattern for the given seconds. The -y flag
		// overwrites an earlier file, and the exit code must be 0.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=240x160:d=" + seconds,
				file.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return file.getPath();
	}

	/** 登入，不经界面：请求令牌、授权、换取访问令牌 */
	private static void signIn() throws Exception {
		Weibo weibo = Weibo.getInstance();
		RequestToken token = weibo.getRequestToken(context(), Weibo.APP_KEY, Weibo.APP_SECRET, Weibo.URL_AUTHORIZE);
		get(Weibo.URL_AUTHORIZE + "?oauth_token=" + token.getToken());
		weibo.generateAccessToken(context(), token);
	}

	private static void get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, con.getResponseCode());
		con.disconnect();
	}

	private static Activity share(String video) {
		return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("videopath", video)).setup().get();
	}

	private static Intent started(Activity from, Class<?> screen) {
		// Takes the next started intent from the shadow and checks that it targets the expected
		// screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 后台线程经 Handler 回到主线程：反复让主线程处理消息，最多 30 秒 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Each round idles the main looper so posted results are handled; the final assert fails
		// if the condition never held.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
