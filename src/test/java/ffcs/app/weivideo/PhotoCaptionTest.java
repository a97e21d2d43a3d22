/*
 * Runs the first half of making a video through real screens under Robolectric. MainView opens
 * PhotoFolderExplorer, a folder row opens PhotoGridView, a long press opens PictureEditActivity,
 * and that editor's text button opens TextEditView. Each test works in its own folder under
 * /sdcard, which tearDown deletes. Background work is awaited by settle, which joins the
 * activity's mThread field and then drains the main looper. Each activity is built separately, so
 * results travel between them through giveResult.
 */
package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 制作视频的前半程：照片文件夹 → 照片网格 → 图片编辑（文字、气泡、颜色）
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptionTest {
	// 放在 /sdcard 下的测试文件夹：两张照片和一个隐藏文件夹
	private final File mDir = new File("/sdcard/wvtest" + System.nanoTime());
	/**
	 * Set by openExplorer. The tests index the grid by this array: tap(grid, 1) is expected to
	 * select mPhotos[1], which assumes the grid lists files in the same order.
	 */
	private File[] mPhotos;

	@After
	public void tearDown() {
		// Recursive, so the hidden .h folder and any files a test added are removed as well.
		delete(mDir);
	}

	@Test
	public void folderListShowsImageFoldersOnly() throws Exception {
		ListAdapter rows = openExplorer().getListAdapter();
		// Rows for other folders on the device are skipped. Of this test's folders only mDir may
		// appear, not the hidden .h subfolder.
		int mine = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			String path = text(row, R.id.textview_rowPath);
			if (path.startsWith(mDir.getPath())) {
				mine++;
				assertEquals(mDir.getPath(), path);
				assertEquals(mDir.getName(), text(row, R.id.textview_rowTitle));
				// The count is 2 because only a.jpg and b.jpg are counted; c.png sits in the
				// hidden subfolder.
				assertEquals("2", text(row, R.id.textview_rowNumber));
				assertTrue(((ImageView) row.findViewById(R.id.imageview_rowIcon)).getDrawable() instanceof BitmapDrawable);
			}
		}
		assertEquals(1, mine);
	}

	@Test
	public void gridNumbersTapsAndSendsThemInOrder() throws Exception {
		PhotoGridView grid = openGrid();
		// With nothing selected, OK only shows a toast and starts nothing.
		grid.findViewById(R.id.btnSelectOk).performClick();
		assertEquals(grid.getString(R.string.strPhotoGridViewSelect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(grid).getNextStartedActivity());

		// Photos are selected in the order 1 then 0, so the preview list must begin with
		// mPhotos[1].
		tap(grid, 1);
		tap(grid, 0);
		Bitmap first = cell(grid, 1), second = cell(grid, 0);
		// 两张照片相同，只有角标数字不同
		assertFalse(first.sameAs(second));
		assertEquals("2", text(grid.getWindow().getDecorView(), R.id.tvNumberSelect));
		grid.findViewById(R.id.btnSelectOk).performClick();
		Intent preview = shadowOf(grid).getNextStartedActivity();
		assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The "param" extra holds ImageEditInfo items in tap order, not grid order.
		ArrayList<ImageEditInfo> param = preview.getExtras().getParcelableArrayList("param");
		assertEquals(2, param.size());
		assertEquals(mPhotos[1].getPath(), param.get(0).mImagePath);
		assertEquals(mPhotos[0].getPath(), param.get(1).mImagePath);

		// 取消第一张后，第二张的角标改为 1
		tap(grid, 1);
		// Cell 0 now carries number 1, just as cell 1 did when it was selected first, so the two
		// bitmaps compare equal.
		assertTrue(cell(grid, 0).sameAs(first));
		assertEquals("1", text(grid.getWindow().getDecorView(), R.id.tvNumberSelect));
	}

	@Test
	public void tapsOnPhotosWithoutThumbnailsAddUp() throws Exception {
		// 两个空的 .jpg（没存完的照片）：缩略图出不来
		mDir.mkdirs();
		new File(mDir, "x.jpg").createNewFile();
		new File(mDir, "y.jpg").createNewFile();
		// openGrid adds a.jpg and b.jpg, so mPhotos has four entries; only the two zero-length
		// files are tapped.
		PhotoGridView grid = openGrid();
		for (int i = 0; i < mPhotos.length; i++) {
			if (mPhotos[i].length() == 0) {
				tap(grid, i);
			}
		}
		// Both taps count even though neither cell has a thumbnail.
		assertEquals("2", text(grid.getWindow().getDecorView(), R.id.tvNumberSelect));
	}

	@Test
	public void leavingGridAsLastThumbnailArrivesDoesNotHang() throws Exception {
		mDir.mkdirs();
		// Forty 200x150 JPEGs, named 0.jpg to 39.jpg.
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 40; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(mDir, i + ".jpg"))) {
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		ActivityController<PhotoGridView> c = Robolectric.buildActivity(PhotoGridView.class,
				new Intent().putExtra("filePath", mDir.getPath())).setup();
		// Waits for the first load, so the pause and resume that follow start from a full grid.
		settle(c.get());
		// 离开再回来：缩略图重新加载；最后一张一到就离开，onPause 不能一直等（两秒后打断它）
		GridView view = c.get().findViewById(R.id.gridview);
		// The view for position 39 is kept so its drawable can be watched across the reload.
		ImageView last = view.getAdapter().getView(39, null, view).findViewById(R.id.item_image);
		c.pause();
		// The bitmap from before resume; a different bitmap in the same ImageView shows that the
		// reload has reached the last cell.
		Bitmap old = ((BitmapDrawable) last.getDrawable()).getBitmap();
		c.resume();
		// Turns the main looper until the new thumbnail is set. The loop has no limit of its own,
		// so the test hangs if the thumbnail never arrives.
		while (((BitmapDrawable) last.getDrawable()).getBitmap() == old) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread main = Thread.currentThread();
		// If pause is still running after 2000 ms, this thread interrupts the test thread. If
		// pause returns first, dog.interrupt() wakes the sleep and the empty catch ends the
		// thread.
		Thread dog = new Thread(() -> {
			try {
				Thread.sleep(2000);
				main.interrupt();
			} catch (InterruptedException e) {
			}
		});
		long start = System.currentTimeMillis();
		dog.start();
		c.pause();
		dog.interrupt();
		dog.join();
		// Clears any interrupt flag the watchdog set, so it cannot affect stop and destroy.
		Thread.interrupted();
		// Time is measured from before dog.start, so a pause that ended only because of the
		// interrupt fails here.
		assertTrue("onPause returns", System.currentTimeMillis() - start < 2000);
		c.stop().destroy();
	}

	@Test
	public void captionEditedAndMarkedInGrid() throws Exception {
		PhotoGridView grid = openGrid();
		Intent edit = longPress(grid, 0);
		PictureEditActivity editor = open(PictureEditActivity.class, edit);
		View frames = editor.findViewById(R.id.horizontalScrollView1);
		// Before any text exists, editQipaoBtn only shows a toast and leaves the frame strip
		// hidden, and editStyleBtn opens no dialog.
		editor.findViewById(R.setid.editQipaoBtn).performClick();
		assertEquals("请先添加文字", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, frames.getVisibility());
		editor.findViewById(R.setid.editStyleBtn).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		typeText(editor, "你好世界");
		editor.findViewById(R.setid.editQipaoBtn).performClick();
		assertEquals(View.VISIBLE, frames.getVisibility());
		// Chooses the kuang2 frame, which is checked later as mKuangId.
		editor.findViewById(R.id.btnKuang2).performClick();

		editor.findViewById(R.setid.editStyleBtn).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The dialog's content holds the table that ColorPickerDialog built. Row 1, column 0 is
		// COLORS[4], which is 0xffff0000.
		ViewGroup table = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View red = ((ViewGroup) table.getChildAt(1)).getChildAt(0);
		assertEquals(0xffff0000, ((GradientDrawable) red.getBackground()).getColor().getDefaultColor());
		red.performClick();
		// One tap both reports the color and dismisses the picker.
		assertFalse(picker.isShowing());

		// 拖动气泡，再把旋转标记拖到气泡中心右侧：转 90 度，大小不变
		ImageEditInfo in = edit.getParcelableExtra("editinfo");
		float kx = in.mKuangCenterX, ky = in.mKuangCenterY, fx = in.mFigureCenterX, fy = in.mFigureCenterY;
		View canvas = editor.findViewById(R.id.imageViewShow);
		drag(canvas, kx, ky, 20, 10);
		// The mark moved with the frame to (fx+20, fy+10). When it starts straight above the
		// center at distance ky-fy, moving it by (ky-fy, ky-fy) puts it level with the new center
		// at the same distance to the right. Hence the expected angle is 90 and the scale 1.
		drag(canvas, fx + 20, fy + 10, ky - fy, ky - fy);

		editor.findViewById(R.id.btnOk).performClick();
		ImageEditInfo out = shadowOf(editor).getResultIntent().getParcelableExtra("editinfo");
		assertEquals("你好世界", out.mTextStr);
		assertEquals(R.drawable.kuang2, out.mKuangId);
		assertEquals(0xffff0000, out.mPaintColor);
		// Only the first drag moves the frame; the second changes angle and scale.
		assertEquals(kx + 20, out.mKuangCenterX, 0.01);
		assertEquals(90, out.mArc, 0.01);
		assertEquals(1, out.mScale, 0.01);

		// The cell lacks the mark until the editor's result is handed back.
		assertFalse(cell(grid, 0).getPixel(8, 8) == 0xffff0000);
		giveResult(editor, grid, edit);
		// bg_edit：左上角的红色标记
		assertEquals(0xffff0000, cell(grid, 0).getPixel(8, 8));
	}

	@Test
	public void textEditorOpensPrefilledAndBackReturnsNothing() throws Exception {
		PhotoGridView grid = openGrid();
		PictureEditActivity editor = open(PictureEditActivity.class, longPress(grid, 0));
		typeText(editor, "春天");
		editor.findViewById(R.setid.editTextBtn).performClick();
		// The editor passes its current text on: "春天" is prefilled, with the cursor after its two
		// characters.
		TextEditView text = open(TextEditView.class, shadowOf(editor).getNextStartedActivity());
		EditText box = text.findViewById(R.id.editText1);
		assertEquals("春天", box.getText().toString());
		assertEquals(2, box.getSelectionStart());
		// Back finishes with RESULT_CANCELED and no result intent.
		text.findViewById(R.id.btnBack).performClick();
		assertTrue(text.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
		assertNull(shadowOf(text).getResultIntent());
	}

	@Test
	public void photosAlreadyAtThumbnailOrEditSizeShow() throws Exception {
		// Called directly because no MainView is started in this test to call it.
		AppRunTime.init(RuntimeEnvironment.getApplication());
		int cell = AppRunTime.GRIDVIEW_ITEM_IMAGE_SIZE;
		for (int[] size : new int[][] { { cell, cell }, { AppRunTime.PHOTO_BIG_WIDTH, AppRunTime.PHOTO_BIG_HEIGHT } }) {
			Bitmap photo = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			photo.eraseColor(0xff3070c0);
			mDir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(mDir, size[1] + ".png"))) {
				photo.compress(Bitmap.CompressFormat.PNG, 90, out);
			}
		}
		PhotoGridView grid = settle(open(PhotoGridView.class, new Intent().putExtra("filePath", mDir.getPath())));
		// Grid position of the photo that has the cell's size, assuming the grid follows the order
		// of File.list.
		int square = new File(grid.getIntent().getStringExtra("filePath")).list()[0].equals(cell + ".png") ? 0 : 1;
		// 照片的缩略图，画上了 block_image 的框
		assertEquals(0xff3070c0, cell(grid, square).getPixel(cell / 2, cell / 2));
		assertTrue(cell(grid, square).getPixel(0, 0) != 0xff3070c0);
		PictureEditActivity editor = open(PictureEditActivity.class, longPress(grid, 1 - square));
		ImageViewCtrl canvas = editor.findViewById(R.id.imageViewShow);
		// Drawing the edit canvas at full size must not throw; nothing else is asserted.
		canvas.draw(new Canvas(Bitmap.createBitmap(AppRunTime.PHOTO_BIG_WIDTH, AppRunTime.PHOTO_BIG_HEIGHT, Bitmap.Config.ARGB_8888)));
	}

	// 从主界面点“制作视频”进入照片文件夹列表，等扫描结束
	private PhotoFolderExplorer openExplorer() throws Exception {
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3070c0);
		// ".h/c.png" lands in a hidden subfolder, which the folder list is expected to leave out.
		for (String name : new String[] { "a.jpg", "b.jpg", ".h/c.png" }) {
			File file = new File(mDir, name);
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				photo.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// Runs after all files are written and uses the same filter the app uses.
		mPhotos = mDir.listFiles(new ImageFileFilter());
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		main.findViewById(R.id.btnMakeVideo).performClick();
		return settle(open(PhotoFolderExplorer.class, shadowOf(main).getNextStartedActivity()));
	}

	// 在列表中点自己的文件夹，打开照片网格，等缩略图加载完
	private PhotoGridView openGrid() throws Exception {
		PhotoFolderExplorer explorer = openExplorer();
		ListAdapter rows = explorer.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			if (text(row, R.id.textview_rowPath).equals(mDir.getPath())) {
				// Clicks the row whose path is mDir; the explorer then starts PhotoGridView with
				// that folder in "filePath".
				explorer.getListView().performItemClick(row, i, i);
			}
		}
		Intent intent = shadowOf(explorer).getNextStartedActivity();
		assertEquals(mDir.getPath(), intent.getStringExtra("filePath"));
		return settle(open(PhotoGridView.class, intent));
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	// 等后台线程（文件夹扫描、缩略图加载）结束，再处理它发到主线程的消息
	private static <T extends Activity> T settle(T activity) throws Exception {
		((Thread) ReflectionHelpers.getField(activity, "mThread")).join();
		// The join comes first, so every message the thread posted is already queued when the
		// looper is drained.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// 点“文字”，在文字编辑界面输入后点确定，结果交回图片编辑
	private static void typeText(PictureEditActivity editor, String words) throws Exception {
		editor.findViewById(R.setid.editTextBtn).performClick();
		Intent intent = shadowOf(editor).getNextStartedActivity();
		TextEditView text = open(TextEditView.class, intent);
		((EditText) text.findViewById(R.id.editText1)).setText(words);
		text.findViewById(R.id.btnOk).performClick();
		// Hands TextEditView's result to the editor as the answer to the request that started it.
		giveResult(text, editor, intent);
	}

	private static void giveResult(Activity from, Activity to, Intent request) {
		// Passes on whatever result code and intent the from activity set, including a canceled
		// result.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void tap(PhotoGridView grid, int position) {
		GridView view = grid.findViewById(R.id.gridview);
		// The adapter builds a fresh cell view only so that it can be passed as the clicked view.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	private static Intent longPress(PhotoGridView grid, int position) {
		GridView view = grid.findViewById(R.id.gridview);
		// Calls the long-click listener directly, then returns the intent it started, which is the
		// editor's.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(position, null, view), position, position);
		return shadowOf(grid).getNextStartedActivity();
	}

	private static Bitmap cell(PhotoGridView grid, int position) {
		GridView view = grid.findViewById(R.id.gridview);
		// Reads the bitmap from a freshly built cell, so it reflects the adapter's current state.
		ImageView image = view.getAdapter().getView(position, null, view).findViewById(R.id.item_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static void drag(View view, float x, float y, float dx, float dy) {
		// All three events carry time 0, and the single move covers the whole distance at once.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
