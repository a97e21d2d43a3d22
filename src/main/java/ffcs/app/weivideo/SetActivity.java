/*
 * Settings screen that lets the user pick the recorded video size with two radio buttons, tune
 * three speeds with sliders, and open the feedback screen. initView first builds the speed
 * controls and then restores the stored size. A change in the radio group starts a VideoSetTask,
 * and releasing any slider starts a SpeedSetTask with all three values, so both kinds of setting
 * reach SharedPreferences under AppRunTime.PREF_NAME from a background thread. Slider positions
 * and stored speeds convert into each other through initSpeedCtrl and saveSpeedSet, and
 * getCurrentSpeed turns a position into the label text.
 */
package ffcs.app.weivideo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.feedback.ui.SendFeedback;

public class SetActivity extends BaseActivity
{

	/**
	 * Group holding the two size buttons; its checked-change listener, not the buttons' click
	 * listener, is what saves a size choice.
	 */
	private RadioGroup mRadioGroup = null;
	private RadioButton mBtnSmallSize = null;
	private RadioButton mBtnBigSize = null;

	private BtnClickListener mBtnClickListener = null;
	private RadioGroupClickListener mGroupClickListener = null;

	private Button mBtnUserSuggest;
	private Button mBtnUserUpdate;
	
	/**
	 * Each label shows its slider's value in seconds and is kept in step by that slider's
	 * onProgressChanged.
	 */
	private TextView mTvSpeedLow;
	private TextView mTvSpeedMid;
	private TextView mTvSpeedHigh;
	/**
	 * The three sliders share one conversion with bases 200, 100 and 25: a position p stands for a
	 * stored speed of base + 2.5p.
	 */
	private SeekBar mSpeedSeekBarLow;
	private SeekBar mSpeedSeekBarMid;
	private SeekBar mSpeedSeekBarHigh;
	
	@Override
	protected void onCreateInit(Bundle savedInstanceState)
	{

		// The layout must be set before initView, since every findViewById there looks up views in
		// it.
		setContentView(R.layout.set);
		initView();
	}

	private ImageButton mBtnHome;

	protected void initView()
	{

		// 速度设置
		initSpeedCtrl();
		
		mBtnClickListener = new BtnClickListener();
		mGroupClickListener = new RadioGroupClickListener();
		mBtnHome = (ImageButton) findViewById(R.id.btnhome);
		mRadioGroup = (RadioGroup) findViewById(R.setid.radiogroup);
		mRadioGroup.setOnCheckedChangeListener(mGroupClickListener);
		mBtnSmallSize = (RadioButton) findViewById(R.setid.btnsmallsize);
		mBtnBigSize = (RadioButton) findViewById(R.setid.btnbigsize);

		VideoSetAction videoSetAction = new VideoSetAction(SetActivity.this);
		int oHeight = videoSetAction.getVideoHeight(AppRunTime.PREF_NAME);
		int oWidth = videoSetAction.getVideoWidth(AppRunTime.PREF_NAME);
		// The stored size counts as big only when both width and height equal the big constants;
		// any other stored pair, including one that matches neither preset, selects the small
		// button.
		if (oWidth == AppRunTime.PHOTO_BIG_WIDTH
				&& oHeight == AppRunTime.PHOTO_BIG_HEIGHT)
		{

			// setChecked runs after the group listener is attached above, so restoring the
			// stored choice also starts a VideoSetTask that writes the same size back.
			mBtnBigSize.setChecked(true);
		} else
		{
			mBtnSmallSize.setChecked(true);
		}

		mBtnHome.setOnClickListener(mBtnClickListener);

		// The size buttons also get the shared click listener, but it acts only on btnhome, so a
		// size click does its work through the group's checked-change listener.
		mBtnSmallSize.setOnClickListener(mBtnClickListener);

		mBtnBigSize.setOnClickListener(mBtnClickListener);

		// 用户反馈
		mBtnUserSuggest = (Button) findViewById(R.id.btnUserSuggest);
		mBtnUserSuggest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the feedback screen; if the activity cannot be found, the error is only
				// logged and the settings screen stays open.
				try
				{
					Intent intent = new Intent();
					intent.setClass(SetActivity.this, SendFeedback.class);
					startActivity(intent);
				} catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		});

		// 检查更新
		mBtnUserUpdate = (Button) findViewById(R.id.btnUserUpdate);
		mBtnUserUpdate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
	}
	
	/**
	 * The listeners are attached before the stored positions are set, so each label follows later
	 * moves. Dragging only updates the label; only releasing a slider saves.
	 */
	private void initSpeedCtrl()
	{
		mTvSpeedLow = (TextView) findViewById(R.setid.tvSpeedLow);
		mTvSpeedMid = (TextView) findViewById(R.setid.tvSpeedMid);
		mTvSpeedHigh = (TextView) findViewById(R.setid.tvSpeedHigh);
		mSpeedSeekBarLow = (SeekBar) findViewById(R.setid.speedSeekBarLow);
		mSpeedSeekBarLow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Saves all three sliders from their current positions, not only this one; the
				// other two sliders do the same on release.
				saveSpeedSet();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The low slider uses base 200, which getCurrentSpeed shows as 8.0 seconds at
				// position 0.
				mTvSpeedLow.setText(getCurrentSpeed(200, progress));
			}
		});
		
		mSpeedSeekBarMid = (SeekBar) findViewById(R.setid.speedSeekBarMid);
		mSpeedSeekBarMid.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				saveSpeedSet();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Base 100 starts the middle label at 4.0 seconds.
				mTvSpeedMid.setText(getCurrentSpeed(100, progress));
			}
		});
		
		mSpeedSeekBarHigh = (SeekBar) findViewById(R.setid.speedSeekBarHigh);
		mSpeedSeekBarHigh.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				saveSpeedSet();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Base 25 starts the high label at 1.0 seconds.
				mTvSpeedHigh.setText(getCurrentSpeed(25, progress));
			}
		});
		
		
		SpeedSetAction speedSetAction = new SpeedSetAction(SetActivity.this);
		// Slider position is (stored - base) * 0.4, rounded, the inverse of saveSpeedSet. With the
		// stored default of 200 the low slider starts at 0; a stored 225 gives (225-200)*0.4 = 10,
		// and a stored 132 on the middle bar gives 12.8, so 13. A stored value below the base gives
		// a negative progress.
		int nLowSpeed = Math.round((speedSetAction.getLowSpeed(AppRunTime.PREF_NAME) - 200) * 0.4f);
		int nMidSpeed = Math.round((speedSetAction.getMidSpeed(AppRunTime.PREF_NAME) - 100) * 0.4f);
		int nHighSpeed = Math.round((speedSetAction.getHighSpeed(AppRunTime.PREF_NAME) - 25) * 0.4f);
		
		mSpeedSeekBarLow.setProgress(nLowSpeed);
		mSpeedSeekBarMid.setProgress(nMidSpeed);
		mSpeedSeekBarHigh.setProgress(nHighSpeed);
		
		// The labels are set directly because setProgress notifies the listener only when the
		// value changes, so a slider that stays at 0 would otherwise get no label.
		mTvSpeedLow.setText(getCurrentSpeed(200, nLowSpeed));
		mTvSpeedMid.setText(getCurrentSpeed(100, nMidSpeed));
		mTvSpeedHigh.setText(getCurrentSpeed(25, nHighSpeed));
	}
	
	/**
	 * Builds the label as base/25 whole seconds plus progress/10, split into a whole part and a
	 * tenths digit. Progress 10 on base 200 gives 8 + 1 with tenths 0, "9.0秒"; progress 25 on base
	 * 100 gives 4 + 2 with tenths 5, "6.5秒". Since the stored speed is base + 2.5 × progress, the
	 * label equals the stored value divided by 25.
	 */
	private String getCurrentSpeed(int baseSpeed, int progress)
	{
		float nSpeed = 0.1f * progress;
		int nTmpSpeed = (int)nSpeed;
		int nTmpMs = (int)(nSpeed * 10 - nTmpSpeed * 10);
		return String.format("%d.%d秒", baseSpeed / 25 + nTmpSpeed, nTmpMs);
	}

	/**
	 * Shared click handler; only the home button has a case, which finishes this activity, and any
	 * other id has no effect.
	 */
	private class BtnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{

			case R.id.btnhome:
			{
				finish();
			}
				break;
			}
		}
	}

	/**
	 * Maps the checked id to the small or big width and height pair and hands it to a
	 * VideoSetTask, so the SharedPreferences write runs off the UI thread; ids other than the two
	 * buttons are ignored.
	 */
	private class RadioGroupClickListener implements
			RadioGroup.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch (checkedId)
			{
			case R.setid.btnsmallsize:
			{
				VideoSetTask oVideoSetTask = new VideoSetTask(
						AppRunTime.PHOTO_SMALL_WIDTH,
						AppRunTime.PHOTO_SMALL_HEIGHT);
				oVideoSetTask.execute();
			}
				break;
			case R.setid.btnbigsize:
			{
				VideoSetTask oVideoSetTask = new VideoSetTask(
						AppRunTime.PHOTO_BIG_WIDTH,
						AppRunTime.PHOTO_BIG_HEIGHT);
				oVideoSetTask.execute();

			}
				break;
			}
		}
	}

	/**
	 * Each instance carries one width and height pair to VideoSetAction.saveVideoSet on a
	 * background thread; nothing is done on the UI thread before or after.
	 */
	protected class VideoSetTask extends AsyncTask<Void, Void, Integer>
	{

		private int oWidth;
		private int oHeight;

		public VideoSetTask(int width, int height)
		{

			oWidth = width;
			oHeight = height;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Void... arg0)
		{

			VideoSetAction oVideoSetAction = new VideoSetAction(SetActivity.this);
			oVideoSetAction.saveVideoSet(AppRunTime.PREF_NAME, oWidth, oHeight);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer res)
		{
		}
	}
	
	/**
	 * Counterpart of VideoSetTask for the three speeds, which are stored together through
	 * SpeedSetAction in one background call; the values arrive already converted from slider
	 * positions by saveSpeedSet.
	 */
	protected class SpeedSetTask extends AsyncTask<Void, Void, Integer>
	{

		private int oLow;
		private int oMid;
		private int oHigh;

		public SpeedSetTask(int low, int mid, int high)
		{
			oLow = low;
			oMid = mid;
			oHigh = high;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Void... arg0)
		{
			SpeedSetAction oSpeedSetAction = new SpeedSetAction(SetActivity.this);
			oSpeedSetAction.saveSpeedSet(AppRunTime.PREF_NAME, oLow, oMid, oHigh);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer res)
		{
		}
	}
	
	private void saveSpeedSet()
	{
		// Progress becomes base + progress * 2.5, truncated. Progress 10 on the low bar saves 225,
		// and 0.4 maps it back to 10; an odd progress loses half a unit here, which the rounding
		// at the load in initSpeedCtrl gives back, so a save and reload keeps the slider.
		int nLowSpeed = 200 + (int) (mSpeedSeekBarLow.getProgress() * 25 * 0.1f);
		int nMidSpeed = 100 + (int) (mSpeedSeekBarMid.getProgress() * 25 * 0.1f);
		int nHighSpeed = 25 + (int) (mSpeedSeekBarHigh.getProgress() * 25 * 0.1f);
		// A new task is created on every release because an AsyncTask instance can be executed
		// only once; each write carries all three values.
		SpeedSetTask oSpeedSetTask = new SpeedSetTask(nLowSpeed, nMidSpeed, nHighSpeed);
		oSpeedSetTask.execute();
	}

}
