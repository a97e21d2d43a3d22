/*
 * Robolectric tests of the video album grid. Before each test, external storage points at a
 * temporary folder. video writes an empty .mp4 under weivideo and a solid-colour frame under
 * .sysdata. open reaches the grid from the main screen and waits for thumbnails, which load on a
 * thread. Tests then click, long-press to delete, and pause and resume through mController, with
 * mGrid as the grid of the current screen. They check files on disk, grid counts and which video
 * each cell plays.
 */
package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoListViewTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private ActivityController<VideoListView> mController;
	private GridView mGrid;

	@Before
	public void storage() {
		// TemporaryFolder is a rule, so its root exists by the time this runs and is removed after
		// each test.
		ShadowEnvironment.setExternalStorageDirectory(mTmp.getRoot().toPath());
	}

	/** 每个视频：weivideo/名字.mp4 和 .sysdata/名字.jpg（320x240 纯色，颜色即名字） */
	private void video(String name, int color) throws Exception {
		assertTrue(new File(FileOperationUtils.getWeiVideoFolder() + name + ".mp4").createNewFile());
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(FileOperationUtils.getVideoFrameFolder() + name + ".jpg")) {
			frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** 从主界面点“视频相册”打开视频列表 */
	private void open() throws Exception {
		Activity main = Robolectric.buildActivity(MainView.class).setup().get();
		main.findViewById(R.id.btnVideoFolder).performClick();
		mController = Robolectric.buildActivity(VideoListView.class, shadowOf(main).getNextStartedActivity());
		mGrid = (GridView) mController.setup().visible().get().findViewById(R.id.gridview);
		waitThumbnails();
	}

	/** 缩略图在线程里读出：等最后一格换上新图 */
	private void waitThumbnails() throws Exception {
		// The last cell's current drawable is kept to detect when it is replaced. The loop polls
		// 300 x 10 ms = 3 s at most and does not fail on timeout.
		Object before = thumbnail(mGrid.getCount() - 1);
		for (int i = 0; i < 300 && thumbnail(mGrid.getCount() - 1) == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Object thumbnail(int position) {
		return ((ImageView) mGrid.getChildAt(position).findViewById(R.id.item_image)).getDrawable();
	}

	private void longPress(int position, int button) {
		// Calls the grid's long-click listener directly, then checks the delete question before
		// clicking the given button.
		mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(position), position, position);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您是否要删除该视频?", shadowOf(ask).getMessage().toString());
		ask.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** weivideo 里的 .mp4 加 .sysdata 里的 .jpg */
	private int filesLeft() {
		// Subtracts 1 for the .sysdata folder listed inside weivideo; e.g. two videos give 3 - 1 +
		// 2 = 4.
		return new File(FileOperationUtils.getWeiVideoFolder()).list().length - 1
				+ new File(FileOperationUtils.getVideoFrameFolder()).list().length;
	}

	@Test
	public void showsPlaysAndDeletesVideos() throws Exception {
		video("red", Color.RED);
		video("blue", Color.BLUE);
		open();
		assertEquals(2, mGrid.getChildCount());
		// 缩略图带 block_video 的播放标记：中间变亮，角上仍是视频画面
		Bitmap cell = ((BitmapDrawable) thumbnail(0)).getBitmap();
		int corner = cell.getPixel(2, 2), middle = cell.getPixel(cell.getWidth() * 2 / 5, cell.getHeight() / 2);
		assertTrue(Color.green(middle) > 150 && Color.green(corner) < 60);
		// Grid order is not assumed: the corner colour decides which video cell 0 holds, red above
		// 200 and otherwise blue.
		String name = Color.red(corner) > 200 ? "red" : "blue";
		String path = FileOperationUtils.getWeiVideoFolder() + name + ".mp4";

		mGrid.performItemClick(mGrid.getChildAt(0), 0, 0);
		Intent play = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(MyVideoView.class.getName(), play.getComponent().getClassName());
		assertEquals(path, play.getStringExtra("videopath"));
		// The player gets the same path, and its VideoView is asked to start.
		MyVideoView player = Robolectric.buildActivity(MyVideoView.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.myvideoViewCtrl));
		assertEquals(path, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Cancelling keeps all four files and both cells; confirming removes that video's .mp4 and
		// .jpg.
		longPress(0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, filesLeft());
		assertEquals(2, mGrid.getCount());
		longPress(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, filesLeft());
		assertTrue(!new File(path).exists() && !new File(path.replace(name + ".mp4", ".sysdata/" + name + ".jpg")).exists());
		assertEquals(1, mGrid.getChildCount());
	}

	/** 删除一个后播放别的再回来（onPause/onResume 重新读缩略图），再删一个只删那一个 */
	@Test
	public void deleteAfterComingBackDeletesOnlyThatVideo() throws Exception {
		video("a", Color.RED);
		video("b", Color.GREEN);
		video("c", Color.BLUE);
		open();
		longPress(0, DialogInterface.BUTTON_POSITIVE);
		// Pausing and resuming reloads thumbnails. The second delete must then remove one more
		// video only, leaving one .mp4 and one .jpg.
		mController.pause().resume();
		waitThumbnails();
		longPress(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, filesLeft());
		assertEquals(1, mGrid.getCount());
	}

	/** 列表开着时后台又做好一个视频：删除一个、暂停再回来后，每格的缩略图仍是那格的视频 */
	@Test
	public void thumbnailsStayWithTheirVideosAfterDeleteAndComingBack() throws Exception {
		video("red", Color.RED);
		video("green", Color.GREEN);
		video("blue", Color.BLUE);
		open();
		// Written after the grid has loaded, before the delete and the resume.
		video("gray", Color.GRAY);
		longPress(0, DialogInterface.BUTTON_POSITIVE);
		mController.pause().resume();
		waitThumbnails();
		for (int i = 0; i < mGrid.getChildCount(); i++) {
			int c = ((BitmapDrawable) thumbnail(i)).getBitmap().getPixel(2, 2);
			mGrid.performItemClick(mGrid.getChildAt(i), i, i);
			String path = shadowOf(mController.get()).getNextStartedActivity().getStringExtra("videopath");
			// Each cell's corner colour must match the video it plays. Color.GRAY has 136 in each
			// channel, so it fails every 200 test and maps to gray.
			assertTrue(path.endsWith((Color.red(c) > 200 ? "red" : Color.green(c) > 200 ? "green" : Color.blue(c) > 200 ? "blue" : "gray") + ".mp4"));
		}
	}

	/** 没有存储卡（外部存储目录不存在）：打开是空列表 */
	@Test
	public void opensEmptyWithoutStorage() {
		// The directory does not exist, and the screen is built without an intent from the main
		// screen.
		ShadowEnvironment.setExternalStorageDirectory(new File(mTmp.getRoot(), "none").toPath());
		mController = Robolectric.buildActivity(VideoListView.class).setup();
		assertEquals(0, ((GridView) mController.get().findViewById(R.id.gridview)).getCount());
	}
}
