/*
 * Opens the help screen the way a user does, through MainView's help button, then drives its
 * ImageSwitcher with synthetic swipes. assertPage checks both the "n/5" counter and, by sampling
 * one pixel, which of the five page images is shown. The test walks from page 1 to page 5 and
 * back, checking that swipes stop at both ends and that short ones are ignored, and then checks
 * that the home button finishes the screen.
 */
package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	/** img_help1–img_help5 的颜色 */
	private static final int[] PAGES = { 0xFFD04040, 0xFF40A040, 0xFF4060D0, 0xFFE0C020, 0xFF9040B0 };

	private Activity mHelp;

	/**
	 * Sends down, move and up events at y = 100 over 20 ms. swipe(250, 100) moves 150 pixels left
	 * and swipe(100, 250) moves 150 pixels right.
	 */
	private void swipe(float from, float to) {
		ImageSwitcher switcher = (ImageSwitcher) mHelp.findViewById(R.id.switcher);
		long t = SystemClock.uptimeMillis();
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
	}

	private void assertPage(int n) {
		assertEquals(n + "/5", ((TextView) mHelp.findViewById(R.id.textviewPictureNumber)).getText().toString());
		ImageSwitcher switcher = (ImageSwitcher) mHelp.findViewById(R.id.switcher);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) switcher.getCurrentView()).getDrawable();
		// Samples pixel (10, 10), so each page bitmap must be at least 11 pixels on each side.
		assertEquals(PAGES[n - 1], shown.getBitmap().getPixel(10, 10));
	}

	@Test
	public void swipesThroughFivePagesAndStopsAtBothEnds() {
		Activity main = Robolectric.buildActivity(MainView.class).setup().get();
		main.findViewById(R.id.btnHelp).performClick();
		// Built from the intent MainView actually started, so the button's wiring is tested too.
		mHelp = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().visible().get();
		assertPage(1);
		swipe(100, 250);	// 向右：已是第一页
		assertPage(1);
		swipe(200, 160);	// 不足 50 像素：不翻页
		assertPage(1);
		for (int n = 2; n <= 5; n++) {
			swipe(250, 100);
			assertPage(n);
		}
		swipe(250, 100);	// 向左：已是最后一页
		assertPage(5);
		swipe(100, 250);
		assertPage(4);

		mHelp.findViewById(R.id.btnhome).performClick();
		assertTrue(mHelp.isFinishing());
	}
}
