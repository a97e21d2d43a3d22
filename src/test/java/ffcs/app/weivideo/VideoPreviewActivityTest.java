package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * 预览和生成视频（工作 6、7）：两张照片（第一张有字幕），中速设为 20 帧，视频为默认的 240x160
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

	private static final int RED = Color.rgb(230, 30, 30);
	private static final int BLUE = Color.rgb(30, 30, 230);
	private static final int GOLD = 0xFFFFC000;// bk_movie_kuang_huali 的颜色

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mSdcard;
	private ActivityController<VideoPreviewActivity> mPreview;

	@Before
	public void openPreview() throws Exception {
		AppRunTime.init(mApp);// MainView 启动时运行：320 宽的屏幕，照片 320x213
		mSdcard = mTmp.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(mSdcard.toPath());
		// 每张照片 5 + 10 + 5 帧，淡出多一帧：共 21 帧
		new SpeedSetAction(mApp).saveSpeedSet(AppRunTime.PREF_NAME, 200, 20, 25);
		ArrayList<ImageEditInfo> param = new ArrayList<ImageEditInfo>();
		param.add(photo("a.png", RED, "你好"));
		param.add(photo("b.jpg", BLUE, null));
		// PhotoGridView 的确定按钮这样打开预览
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("param", param);
		mPreview = Robolectric.buildActivity(VideoPreviewActivity.class, new Intent().putExtras(bundle)).setup();
	}

	@After
	public void closePreview() {
		mPreview.pause().stop().destroy();
	}

	@Test
	public void previewThenMakeVideo() throws Exception {
		VideoPreviewActivity a = mPreview.get();
		ImageView show = (ImageView) a.findViewById(R.id.imageViewShow);
		// 选"无"动作：预览重新开始，每帧都是整张照片
		a.findViewById(R.setid.motionBtnNone).performClick();
		assertTrue("preview shows the first photo", idleUntil(() -> show.getDrawable() != null
				&& near(((BitmapDrawable) show.getDrawable()).getBitmap().getPixel(300, 20), RED)));

		a.findViewById(R.setid.motionBtnFadeInFadeOut).performClick();
		a.findViewById(R.setid.kuangBtnHuali).performClick();
		a.findViewById(R.id.btnOk).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("否", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		Intent[] started = new Intent[1];
		assertTrue(idleUntil(() -> (started[0] = shadowOf((Activity) a).getNextStartedActivity()) != null));
		assertEquals(VideoViewActivity.class.getName(), started[0].getComponent().getClassName());

		File[] videos = new File(mSdcard, "weivideo").listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(1, videos.length);
		String video = videos[0].getPath();
		assertEquals(video, new VideoSetAction(mApp).getVideoPath(AppRunTime.PREF_NAME));
		// 宽、高、帧数（2 x 21）和时长（帧数 / 25）
		String[] probe = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
				"stream=width,height,nb_frames:format=duration", "-of", "csv=p=0", video).trim().split("\n");
		assertEquals("240,160,42", probe[0]);
		assertEquals(42 / 25.0, Double.parseDouble(probe[1]), 0.05);

		// 第 10 帧：第一张照片（红、有字幕、华丽框）；第 31 帧：第二张（蓝）
		byte[] f = run("ffmpeg", "-v", "error", "-i", video, "-vf", "select=eq(n\\,10)", "-frames:v", "1",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes("ISO-8859-1");
		assertTrue(near(rgb(f, 200, 20), RED));
		assertTrue(near(rgb(f, 2, 2), GOLD));
		boolean caption = false;
		for (int i = 0; i < f.length; i += 3) {
			caption |= (f[i] & 0xFF) + (f[i + 1] & 0xFF) + (f[i + 2] & 0xFF) < 150;
		}
		assertTrue("caption drawn", caption);
		f = run("ffmpeg", "-v", "error", "-i", video, "-vf", "select=eq(n\\,31)", "-frames:v", "1",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes("ISO-8859-1");
		assertTrue(near(rgb(f, 200, 20), BLUE));

		Bitmap thumb = BitmapFactory.decodeFile(video.replace("weivideo/", "weivideo/.sysdata/").replace(".mp4", ".jpg"));
		assertEquals(240, thumb.getWidth());
		assertTrue(near(thumb.getPixel(200, 20), RED));
		assertTrue(near(thumb.getPixel(2, 2), GOLD));

		// 配音界面的返回键丢弃新视频和它的缩略图
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1680, 0));
		VideoViewActivity dub = Robolectric.buildActivity(VideoViewActivity.class, started[0]).setup().get();
		dub.findViewById(R.videoedit.btnBack).performClick();
		assertEquals(0, new File(mSdcard, "weivideo/.sysdata").list().length);
		assertTrue(!new File(video).exists());
	}

	@Test
	public void backgroundRunPostsNotification() throws Exception {
		VideoPreviewActivity a = mPreview.get();
		a.findViewById(R.id.btnOk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf((Activity) a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(idleUntil(() -> shadowOf(nm).getNotification(1234) != null));
		assertEquals("微逗：图片合成完毕！", shadowOf(nm).getNotification(1234).tickerText.toString());
		assertEquals(null, shadowOf((Activity) a).getNextStartedActivity());
	}

	@Test
	public void bigVideoWithBorderMadeTwice() throws Exception {
		// 大视频（320x213）和边框一样大
		new VideoSetAction(mApp).saveVideoSet(AppRunTime.PREF_NAME, AppRunTime.PHOTO_BIG_WIDTH, AppRunTime.PHOTO_BIG_HEIGHT);
		mPreview.pause().stop().destroy();
		mPreview = Robolectric.buildActivity(VideoPreviewActivity.class, mPreview.getIntent()).setup();
		VideoPreviewActivity a = mPreview.get();
		a.findViewById(R.setid.kuangBtnHuali).performClick();
		for (int run = 0; run < 2; run++) {
			a.findViewById(R.id.btnOk).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue("video " + run, idleUntil(() -> shadowOf((Activity) a).getNextStartedActivity() != null));
		}
	}

	@Test
	public void engineThreadEndsWhenPlayedOutOrStoppedWhilePaused() throws Exception {
		ArrayList<GraphicEngine.ActionInfo> list = new ArrayList<GraphicEngine.ActionInfo>();
		list.add(GraphicEngine.ActionInfo.getInstance());
		list.get(0).mImageEditInfo = photo("c.png", RED, null);
		list.get(0).mActionMethod = GraphicEngine.ActionMethod.ACTION_NONE;
		list.get(0).mActionSecondTime = 10;
		for (boolean paused : new boolean[] { false, true }) {
			GraphicEngine engine = new GraphicEngine(mApp, null, null, null, true, 240, 160);
			engine.prepareStart(list, 10);
			Thread worker = ReflectionHelpers.getField(engine, "mDataThread");
			if (paused) {
				while (engine.getEngineState() != GraphicEngine.EngineState.ENGINE_ACTIVITY) {
					Thread.sleep(1);
				}
				engine.pause();
				engine.stop();
			}
			worker.join(5000);
			assertFalse("paused " + paused, worker.isAlive());
			assertTrue("paused " + paused, engine.getIsThreadExit());
		}
	}

	private ImageEditInfo photo(String name, int color, String caption) throws Exception {
		File file = new File(mSdcard, "DCIM/" + name);
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		ImageEditInfo info = new ImageEditInfo();
		info.mImagePath = file.getPath();
		info.mTextStr = caption;
		return info;
	}

	// 引擎在线程中运行并向主线程发送消息
	private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static boolean near(int c, int expected) {
		return Math.abs(Color.red(c) - Color.red(expected)) < 30 && Math.abs(Color.green(c) - Color.green(expected)) < 30
				&& Math.abs(Color.blue(c) - Color.blue(expected)) < 30;
	}

	private static int rgb(byte[] frame, int x, int y) {
		int i = (y * 240 + x) * 3;
		return Color.rgb(frame[i] & 0xFF, frame[i + 1] & 0xFF, frame[i + 2] & 0xFF);
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		assertEquals(0, p.waitFor());
		return out.toString("ISO-8859-1");
	}
}
