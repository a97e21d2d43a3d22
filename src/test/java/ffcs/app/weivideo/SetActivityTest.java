/*
 * Robolectric tests of the settings screen, opened from the main screen's settings button. In the
 * first test, a photo size choice and three speed bars are set by simulated touches and checked in
 * shared preferences. They are then read back when the screen is opened again. A second test
 * checks the update, feedback and home buttons.
 */
package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.feedback.ui.SendFeedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

	private Activity openSettings() {
		Activity main = Robolectric.buildActivity(MainView.class).setup().get();
		main.findViewById(R.id.btnSetting).performClick();
		// The settings activity is built from the intent the main screen started. It is made
		// visible so its views get laid out and have the widths that tap needs.
		Activity set = Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return set;
	}

	/** 用手指点在滑块的 progress 处（按下、抬起） */
	private void tap(Activity set, int barId, int progress) {
		SeekBar bar = (SeekBar) set.findViewById(barId);
		// x is the touch point along the track between the paddings, e.g. width 200, paddings 10
		// and 10, max 50 and progress 40 give 10 + 180 * 40 / 50 = 154.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* progress / (float) bar.getMax();
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0));
		// Fails if the touch did not land on the wanted progress.
		assertEquals(progress, bar.getProgress());
	}

	private String label(Activity set, int id) {
		return ((TextView) set.findViewById(id)).getText().toString();
	}

	@Test
	public void sizeAndSpeedsAreSavedAndShownOnNextStart() {
		// 后台任务在调用处直接执行，保存完成后再检查
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity set = openSettings();
		// Defaults on a first start: small size, and labels of 8.0, 4.0 and 1.0 seconds.
		assertTrue(((RadioButton) set.findViewById(R.setid.btnsmallsize)).isChecked());
		assertEquals("8.0秒", label(set, R.setid.tvSpeedLow));
		assertEquals("4.0秒", label(set, R.setid.tvSpeedMid));
		assertEquals("1.0秒", label(set, R.setid.tvSpeedHigh));

		set.findViewById(R.setid.btnbigsize).performClick();
		tap(set, R.setid.speedSeekBarLow, 40);
		tap(set, R.setid.speedSeekBarMid, 13);
		tap(set, R.setid.speedSeekBarHigh, 6);

		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(AppRunTime.PREF_NAME, 0);
		assertEquals(AppRunTime.PHOTO_BIG_WIDTH, prefs.getInt("width", 0));
		assertEquals(AppRunTime.PHOTO_BIG_HEIGHT, prefs.getInt("height", 0));
		// The saved values can be checked straight after the taps because the executor override
		// runs the save inline.
		assertEquals(300, prefs.getInt("lowSpeed", 0));
		assertEquals(132, prefs.getInt("midSpeed", 0));
		assertEquals(40, prefs.getInt("highSpeed", 0));

		set = openSettings();
		assertTrue(((RadioButton) set.findViewById(R.setid.btnbigsize)).isChecked());
		assertEquals(40, ((SeekBar) set.findViewById(R.setid.speedSeekBarLow)).getProgress());
		// The asserted labels are the saved values over 25 with one decimal: 300 gives 12.0, 132
		// gives 5.28 shown as 5.3, and 40 gives 1.6.
		assertEquals("12.0秒", label(set, R.setid.tvSpeedLow));
		assertEquals(13, ((SeekBar) set.findViewById(R.setid.speedSeekBarMid)).getProgress());
		assertEquals("5.3秒", label(set, R.setid.tvSpeedMid));
		assertEquals("1.6秒", label(set, R.setid.tvSpeedHigh));
	}

	@Test
	public void feedbackOpensSendFeedbackAndHomeCloses() {
		Activity set = openSettings();
		// The update button must start no activity, while the suggestion button opens SendFeedback
		// and home finishes the screen.
		set.findViewById(R.id.btnUserUpdate).performClick();
		assertNull(shadowOf(set).getNextStartedActivity());
		set.findViewById(R.id.btnUserSuggest).performClick();
		assertEquals(SendFeedback.class.getName(),
				shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		set.findViewById(R.id.btnhome).performClick();
		assertTrue(set.isFinishing());
	}
}
