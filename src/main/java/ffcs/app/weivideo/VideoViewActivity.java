/*
 * Lets the user dub a video whose path comes from preferences. It plays the video, and either
 * records the microphone while it plays or takes a music file picked in another activity, then
 * mixes that audio into a copy in the temp folder. Recording runs RecordDialog's countdown, then
 * onRecording, then onCompletion at the end of playback, which posts the voice-setting dialog;
 * that dialog's buttons set mCommandStr and post MSG_PROCESS_START. A picked music file goes
 * through onActivityResult and userConfirm instead. Both paths end in onPeiYinProcess, a worker
 * thread whose UI effects go through mHandler on the main looper. Save swaps the result over the
 * source, and back deletes the source.
 */
package ffcs.app.weivideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the completion listener so that the end of playback can end a voice recording.
 */
public class VideoViewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener
{
	/**
	 * Passed to startActivityForResult for MusicListView and matched again in onActivityResult.
	 */
	private static final int MUSIC_REQUEST_CODE = 1;
	
	// private members
	private final int MSG_UI_UPDATE = 1;
	private final int MSG_PROCESS_FINISH = 2;
	private final int MSG_PROCESS_START = 3;
	private final int MSG_SHOW_VOICE_SETTING_DLG = 4;
	private final int MSG_SHOW_MEDIA_CONVERT_DLG = 5;
	private final int MSG_SHOW_UPLOAD_DLG = 6;
	private final int MSG_CLOSE_UPLOAD_DLG = 7;
	/**
	 * Bound to the main looper, so the worker thread and dialog clicks can post messages that open
	 * dialogs or restart the view on the UI thread.
	 */
	private Handler mHandler = null;
	private Handler mUploadHandler = null;
	/**
	 * A new recorder is built for each take in onRecording and is stopped and released in
	 * onStopRecording.
	 */
	private MediaRecorder mMediaRecorder = null;
	
	//!<Show view
	private VideoView mVideoView = null;
	private MediaController mMediaController = null;		
	private ProgressDialog mProgressDialog = null;
	private RecordDialog mRecordDlg = null;
	private ProgressDialog mUploadDialog = null;
	private Button mRecordBtn = null;
	
	private Button mBtnBkMusic = null;
	private ImageButton mBtnBack = null;
	private ImageButton mBtnSave = null;
	
	/**
	 * The URI that onStart loads and plays. It points at the source until a run finishes, then at
	 * the mixed output.
	 */
	private Uri mUri = null;
	
	/**
	 * True from recorder start until onStopRecording. onCompletion only ends a take while it is
	 * set.
	 */
	private boolean mIsRecording = false;
	/**
	 * Pitch command handed to changeVoice. When it is null, the recorded voice is only converted.
	 */
	private String mCommandStr = null;	
	private String mInPathFile = null;
	private String mOutPathFile = null;
	private boolean mIsPhoneMusic = false;
	private String mPhoneMusicPath = null;
	/**
	 * Both lengths are whole seconds, truncated, and stay 0 when the file cannot be read.
	 */
	private int mVideoLength = 0;
	private int mAudioLength = 0;
	private boolean mIsRunInBackground = false;

	
	@Override
	public void onCreateInit(Bundle savedInstanceState)
	{
		setContentView(R.layout.videoedit);
		
		boolean bInitState = false;
		
		mInPathFile = new VideoSetAction(VideoViewActivity.this).getVideoPath(AppRunTime.PREF_NAME);
		File file = new File(mInPathFile);
		if (!file.exists()){
			Toast.makeText(VideoViewActivity.this, "文件不存在！",
					Toast.LENGTH_SHORT).show();	
			// finish does not return, so the flag stays false and the check at the end calls finish
			// a second time.
			finish();
		}
		else{
			//!<Get the length of the video
			mVideoLength = 0; 
			// On any failure the length stays 0; the player is released either way.
			MediaPlayer mediaPlay = new MediaPlayer();
			try {
				mediaPlay.setDataSource(mInPathFile);                                                      
				mediaPlay.prepare();                                                        
				mVideoLength = mediaPlay.getDuration();  
				// Integer division truncates, for example 12900 ms gives 12 s.
				mVideoLength = mVideoLength/1000;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mediaPlay.release();
			}
			
			// The output keeps the input's file name but lives in the temp folder, so Save can
			// later move it back over the source.
			mOutPathFile = FileOperationUtils.getWeiVideoTempFolder() +file.getName();		
			
			FileOperationUtils.deleteTempFiles();

			// Dialog and view calls must run on the UI thread, so every other thread reaches the
			// UI only through these messages.
			mHandler = new Handler(Looper.getMainLooper()) 
			{
				@Override
				public void handleMessage(Message msg) 
				{  
					super.handleMessage(msg);

					switch (msg.what) 
					{
						case MSG_UI_UPDATE:
						{
							// showDialog(1) builds mProgressDialog through onCreateDialog. The
							// worker sends this message before MSG_PROCESS_FINISH on the same
							// handler, so the dialog exists when the finish case cancels it.
							showDialog(1);
							break;
						}
	
						case MSG_PROCESS_FINISH:
						{										
							mProgressDialog.cancel();

							// From now on onStart plays the mixed output instead of the source.
							mUri = Uri.parse(mOutPathFile);
	
							// mIsRunInBackground is set by onPause and by the "yes" choice in
							// userConfirm; when the activity is hidden, a notification replaces
							// the in-place refresh.
							if(mIsRunInBackground)
							{
								showNotification();
							}
							else
							{
								//!<Refresh video view in time
								VideoViewActivity.this.onStart();
							}
							break;
						}
	
						case MSG_PROCESS_START:
						{							
							VideoViewActivity.this.onPeiYinProcess();
							break;
						}	
						// The voice dialog's buttons set mCommandStr and send MSG_PROCESS_START.
						case MSG_SHOW_VOICE_SETTING_DLG:
						{
							// Managed dialogs are created once and then reused, so the seek bars
							// and check boxes keep their last values between takes.
							showDialog(2);
							break;
						}
						
						case MSG_SHOW_MEDIA_CONVERT_DLG:
						{
							Toast.makeText(VideoViewActivity.this, "视频转换完毕",			                       
										Toast.LENGTH_SHORT).show();
							break;
						}
						
						default:
						{
							break;
						}
					}
				}  
			}; 
			
			mCommandStr = null;  
			mIsRecording = false;      
	    	buttonInit(); 
	      	// mUri is set before the listener is registered, so the first onStart already has the
	      	// source to play.
	      	mVideoView = (VideoView)findViewById(R.videoedit.videoView1);     	
	    	mUri = Uri.parse(mInPathFile);
	    	
	    	 mMediaController = new MediaController(this);
	    	 mVideoView.setMediaController(mMediaController);
	    	 
	    	 // Registering this activity is what makes onCompletion fire when the video reaches
	    	 // its end.
	    	 mVideoView.setOnCompletionListener(this); 
	    	
	    	 bInitState = true;
		}
		 	
		//!<Quit from the application
		if (!bInitState)
		{
			finish();
		}
	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) 
	{    
		super.onConfigurationChanged(newConfig);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{    	        
		}
		else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{   
			
		}
	} 
	
	@Override  
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialogPointer = null;
		switch(id)
		{
			case 1:
			{				
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getText(R.string.strProgressDialogMsg));
				mProgressDialog.setIndeterminate(true);
				// Not cancelable, so only MSG_PROCESS_FINISH closes it, once the worker is done.
				mProgressDialog.setCancelable(false);
				dialogPointer = mProgressDialog;
				break;
			}
			case 2:
			{
				final View textEntryView = LayoutInflater.from(this).inflate(R.layout.setting, null); 
				
				dialogPointer =
						new AlertDialog.Builder(VideoViewActivity.this)  
						.setIcon(R.drawable.icon)  
						.setTitle(R.string.strChangeVoiceMsg)  
						.setView(textEntryView)  
						.setPositiveButton(R.string.strPopBtnOk,
								new DialogInterface.OnClickListener()
								{  
									public void onClick(DialogInterface dialog, int whichButton)
									{  
										SeekBar sb1 = (SeekBar) textEntryView
												.findViewById(R.id.seekBar1);
										SeekBar sb2 = (SeekBar) textEntryView
												.findViewById(R.id.seekBar2);
										CheckBox ckb1 = (CheckBox) textEntryView.findViewById(R.id.checkBox1);
										CheckBox ckb2 = (CheckBox) textEntryView.findViewById(R.id.checkBox2);
										// The first box wins if both are checked. A progress of 5
										// on the first bar gives "p=-5;", a progress of 3 on the
										// second gives "p=+3;", and a progress of 0 on the first
										// gives "p=0;".
										if (ckb1.isChecked())
										{											
											mCommandStr = String.format("p=%d;", -sb1.getProgress());
										}
										else if (ckb2.isChecked())
										{
											mCommandStr = String.format("p=+%d;", sb2.getProgress());
										}
										else
										{
											mCommandStr = null;	
										}
										
										// Both buttons start processing; the negative button only
										// skips the pitch change.
										Message message = new Message();
										message.what = MSG_PROCESS_START;
										mHandler.sendMessage(message);	
									}  
								})  
						.setNegativeButton(R.string.strPopBtnCancle,
								new DialogInterface.OnClickListener() 
								{  
									public void onClick(DialogInterface dialog,  int whichButton)
									{	
										mCommandStr = null;										
										Message message = new Message();
										message.what = MSG_PROCESS_START;
										mHandler.sendMessage(message);									
									}  
								}).create();
				
				break;
				
			}
			case 3:
			{				
				mUploadDialog = new ProgressDialog(this);
				mUploadDialog.setMessage(getText(R.string.strProgressDialogUploadMsg));
				mUploadDialog.setIndeterminate(true);
				// Unlike the processing spinner, this one can be dismissed by the user.
				mUploadDialog.setCancelable(true);
				dialogPointer = mUploadDialog;
				break;
			}
		}	
		
		return dialogPointer;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case MUSIC_REQUEST_CODE:
			{
				// Processing goes on only for RESULT_OK with a "path" extra; any other result
				// leaves the state as it was.
				if (resultCode == RESULT_OK)
				{
					Bundle bundle = data.getExtras();
					if (bundle != null)
					{						
						mPhoneMusicPath = bundle.getString("path");
						if (mPhoneMusicPath != null)
						{
							mAudioLength = 0;
							MediaPlayer mediaPlay = new MediaPlayer();
							try 
							{								
								mediaPlay.setDataSource(mPhoneMusicPath);                                                      
								mediaPlay.prepare();                                                        
								mAudioLength = mediaPlay.getDuration();  
								mAudioLength = mAudioLength/1000;
							} 
							catch (IllegalArgumentException e) 
							{
								e.printStackTrace();
							} 
							catch (IllegalStateException e) 
							{
								e.printStackTrace();
							} 
							catch (IOException e)
							{
								e.printStackTrace();
							}
							finally
							{
								mediaPlay.release();
							}
							
							// A file that cannot be read, or that is shorter than one second (800
							// ms truncates to 0), is silently ignored and no prompt appears.
							if (mAudioLength > 0)
							{
								//!<SPINNER OR BACKGROUND
								userConfirm();							
							}						
						}
					}				
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean status = false;
		// Returning true consumes the key, so back always goes through onBack and discards the
		// source take.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBack();
			status = true;
		}
		else
		{
			status  = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	/**
	 * Tapping the notification reopens this activity, and FLAG_AUTO_CANCEL removes the
	 * notification at that point.
	 */
	protected void showNotification()
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence from = "微逗";
		String message = "声音合成完毕！";
		Intent intent = new Intent();
		intent.setClass(VideoViewActivity.this, VideoViewActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(VideoViewActivity.this, 0, intent, 0);
		final String tickerText = getString(R.string.imcoming_message_ticker_text, message);
		Notification notif = new Notification();
		notif.icon = R.drawable.icon;
		notif.tickerText = tickerText;
		notif.when = System.currentTimeMillis();
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.setLatestEventInfo(VideoViewActivity.this, from, message, contentIntent);
		//把Notification发给NotificationManager.
		final int HELLO_ID = 1235;	
		nm.notify(HELLO_ID, notif);
	}
	
	/**
	 * Runs the audio work off the UI thread. The catch swallows any failure, so MSG_PROCESS_FINISH
	 * is still sent and the spinner always closes.
	 */
	private void onPeiYinProcess()
	{
		new Thread(new Runnable()
		{
			public void run() 
			{
				Message msg = new Message();
				msg.what = MSG_UI_UPDATE;
				mHandler.sendMessage(msg);

				try 
				{
					//!<remove if exsit outpath file
					File file = new File(mOutPathFile);
					// Deleting the old output first means an earlier result cannot pass for this
					// run's output if mixing fails.
					if (file.exists()) 
					{
						file.delete();
					}					

					if (mIsPhoneMusic)
					{	
						//!<切割音频			
						UtilsTools.getInstance().ffmpegCut(mPhoneMusicPath, String.format("%d", (mVideoLength > mAudioLength)?mAudioLength:mVideoLength),
								FileOperationUtils.getWeiVideoTempFolder() + "out.wav");	
						//!<混合视频				
						UtilsTools.getInstance().mixVideo(FileOperationUtils.getWeiVideoTempFolder() + "out.wav" , 
								mInPathFile, mOutPathFile);
					}
					else
					{
						// Recorded voice path: my.wav from onRecording becomes out.wav, its pitch
						// changed when the voice dialog set mCommandStr, then is mixed into the video.
						if (mCommandStr != null)
						{
							UtilsTools.getInstance().changeVoice(FileOperationUtils.getWeiVideoTempFolder()
									+ "my.wav", FileOperationUtils.getWeiVideoTempFolder() + "out.wav", mCommandStr);
						}
						else
						{
							UtilsTools.getInstance().videoConvert(FileOperationUtils.getWeiVideoTempFolder()
									+ "my.wav", FileOperationUtils.getWeiVideoTempFolder() + "out.wav");
						}
						
						//!<混合视频				
						UtilsTools.getInstance().mixVideo(FileOperationUtils.getWeiVideoTempFolder() + "out.wav", 
								                         mInPathFile,
								                         mOutPathFile);
					}
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}

				msg = new Message();
				msg.what = MSG_PROCESS_FINISH;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Both choices clear the temp files and start the same worker. "Yes" also sends a HOME intent,
	 * which pauses this activity, so the finish handler posts a notification instead of replaying.
	 */
	public void userConfirm()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(VideoViewActivity.this);
		ad.setTitle("请选择方式");
		ad.setMessage("是否选择后台运行方式?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mIsRunInBackground = true;
				// Action for 'Yes' Button                        
				//!<Remove the temporary file
				FileOperationUtils.deleteTempFiles();	
				VideoViewActivity.this.onPeiYinProcess();
				 Intent i = new Intent(Intent.ACTION_MAIN);  
			     i.addCategory(Intent.CATEGORY_HOME);  
			     VideoViewActivity.this.startActivity(i);
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Action for 'NO' Button
				mIsRunInBackground = false;
				//!<Remove the temporary file
				FileOperationUtils.deleteTempFiles();			
				VideoViewActivity.this.onPeiYinProcess();
			}
		});
		ad.show();		
	}
	
	/**
	 * Discards the take: the source video, its frame image and the temp files. For a source at
	 * /a/b/clip.mp4, the frame removed is the frame folder plus "clip.jpg".
	 */
	private void onBack()
	{
		File file = new File(mInPathFile);			
		if (file.exists()) {
			file.delete();	
		}
		
		int startpoint = mInPathFile.lastIndexOf("/")+1;
		int endpoint = mInPathFile.lastIndexOf(".");
		String strFramePath = FileOperationUtils.getVideoFrameFolder() + 
				mInPathFile.substring(startpoint, endpoint) +".jpg";
		
		file = new File(strFramePath);
		if (file.exists()) {
			file.delete();
		}
		FileOperationUtils.deleteTempFiles();
		finish();
	}
	
	private void buttonInit(){
		
		//!<Init the record button
		mRecordBtn = (Button)findViewById(R.videoedit.recordBtn);
		mRecordBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {			
				// false selects the recorded-voice branch in onPeiYinProcess.
				mIsPhoneMusic = false;
				if (mRecordDlg == null)
				{
					// Built once and reused. Later presses only restart the countdown through
					// onShow.
					mRecordDlg = new RecordDialog(VideoViewActivity.this);
					
					//!<Set the dialog window fixed location
					Window win=VideoViewActivity.this.mRecordDlg.getWindow();
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				    params.x=0;
				    // Puts the countdown dialog at a fixed offset of 160 on the y axis, so it
				    // stays in the same place on every take.
				    params.y=160;
				    win.setAttributes(params);
					
					mRecordDlg.setCanceledOnTouchOutside(false);
					mRecordDlg.setCancelable(false);
					mRecordDlg.onShow();					
				}
				else
				{
					mRecordDlg.onShow();
				}
			}
		});	
		
		mBtnBkMusic = (Button)findViewById(R.videoedit.btnBkMusic);
		mBtnBkMusic.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Sets the flag that selects the music branch in onPeiYinProcess, and reloads the
				// source into the view before the picker opens.
				mIsPhoneMusic = true;
				mUri = Uri.parse(mInPathFile);
				mVideoView.setVideoURI(mUri);
				try {
					Intent intent = new Intent();
					intent.setClass(VideoViewActivity.this, MusicListView.class); 
					startActivityForResult(intent, MUSIC_REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		
		mBtnBack = (ImageButton)findViewById(R.videoedit.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				VideoViewActivity.this.onBack();
			}			
		});
		
		mBtnSave = (ImageButton)findViewById(R.videoedit.btnSave);
		mBtnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{				
				//!<rename the finish file to source file
				File file = new File(mInPathFile);		
				File outFile = null;
				if (file.exists()) 
				{						
					outFile = new File(mOutPathFile);
					if (outFile.exists())
					{						
						file.delete();
						// A rename fails across storage volumes; the output is then copied in
						// place of the source instead.
						if (!outFile.renameTo(file))
						{
							FileOperationUtils.FileCopy(mOutPathFile, mInPathFile);
						}
						// The output left after a copy is deleted so it is not mistaken for a
						// later result.
						if (outFile.exists())
						{
							outFile.delete();
						}
					}
					
					try 
					{		
						Intent intent = new Intent();
						intent.putExtra("videopath", mInPathFile);
						intent.setClass(VideoViewActivity.this, ShareActivity.class); 
						startActivity(intent);
					} catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
					}	
					
					VideoViewActivity.this.finish();
				}		
				
			}			
		});
	}
	

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A playback end outside a take, or after the cancel button has stopped it, does nothing.
		if(mIsRecording)
		{
			onStopRecording();
			if (mRecordDlg != null)
			{
				if (mRecordDlg.isShowing())
				{
					mRecordDlg.onHide();
					
					Message msg = new Message();
					msg.what = MSG_SHOW_VOICE_SETTING_DLG;
					mHandler.sendMessage(msg);				
				}
			}			
		}
	}

	public void onPrepared(MediaPlayer mp)
	{
		//!<media ready for time by listen this function
	}
	

	@Override
	public void onStart() 
	{
		// Each call reloads the URI and plays from the start. onResume, onRecording and the finish
		// handler call it directly.
		if (mUri != null)
		{
			mVideoView.setVideoURI(mUri);
			mVideoView.start();
	    	super.onStart();
		}
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops playback and marks the activity as hidden, so a run that finishes meanwhile posts
		// a notification.
		mVideoView.stopPlayback();
		mIsRunInBackground = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		onStart();
		// Cleared after the restart, so a run finishing while visible refreshes the view in place.
		mIsRunInBackground = false;
	}

	public boolean onError(MediaPlayer player, int what, int extra)
	{
		return false;
	}

	/**
	 * Sound recording function
	 */
	public void onRecording()
	{	
		 try
		 {
			// A second call during a take is ignored. If any step throws, the flag stays false and
			// no take is active.
			if (!mIsRecording)
			{					
				final String savePath = FileOperationUtils.getWeiVideoTempFolder()+"my.wav";
				// Empties the whole temp folder, so a previous my.wav or out.wav cannot be mixed
				// into this take.
				File file = new File(FileOperationUtils.getWeiVideoTempFolder());
				File[] fileList = file.listFiles();
				for (int i=0;i<fileList.length;i++)
				{
					fileList[i].delete();
				}					
				
				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mMediaRecorder.setOutputFile(savePath);
				mMediaRecorder.prepare();	
				
				// The video starts just before the recorder, so the voice lines up with the start
				// of playback.
				mUri = Uri.parse(mInPathFile);
				onStart();								
					
				mMediaRecorder.start();
				
				 
				mIsRecording = true;

			}	 	 				
		} 
		 catch (Exception e) 
		{
			e.printStackTrace();
		}				
	}

	public void onStopRecording()
	{
		// Cleared first, so a later onCompletion will not stop the recorder a second time.
		mIsRecording = false;
		if (mMediaRecorder != null)
		{
			mMediaRecorder.stop();
			mMediaRecorder.release();
		}		
	}

	/**
	 * Recording countdown dialog
	 *
	 */
	public class RecordDialog extends Dialog
	{
		private Button mRecordCancelBtn;
		private ImageView mRecordingView = null;
		private Timer mTimer = null; 
		private MyTimerTask mTimerTask = null;
		/**
		 * This field hides the activity's mHandler. It is created in onCreate, so it posts to that
		 * thread's looper.
		 */
		private Handler mHandler = null;
		private int mCurrentIndex = 0;

		
		public RecordDialog(Context context)
		{
			super(context);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.recording);
			
			mRecordingView = (ImageView) findViewById(R.recording.recordingView);
			mRecordCancelBtn = (Button)findViewById(R.recording.recordCancelBtn);
			mRecordCancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					// Hiding cancels the countdown, so a take can be stopped before or after it
					// starts. Processing is not started.
					if (mRecordDlg != null)
					{
						mRecordDlg.onHide();
						if (mIsRecording)
						{
							onStopRecording();
						}
					}
				}				
			});
			
			// A daemon timer thread, so a pending tick does not keep the process alive.
			mTimer = new Timer(true); 
			mHandler = new Handler(){
				public void handleMessage(Message message) {
					if (message.what == 0x100){		
						onCustomDraw();
					}					
				}		
			};	
			
		}
		
		private void onCustomDraw(){
			switch (mCurrentIndex)
			{
				case 0:
				{
					mRecordingView.setImageResource(R.drawable.record3);
					break;
				}
				case 1:
				{
					mRecordingView.setImageResource(R.drawable.record2);
					break;
				}
				case 2:
				{
					mRecordingView.setImageResource(R.drawable.record1);
					break;
				}
				case 3:
				{
					mRecordingView.setImageResource(R.drawable.recording);
					break;
				}
				default:
					break;
			}
			mCurrentIndex++;			
			// After the fourth image the task is cancelled, so no more ticks arrive, and recording
			// starts on the UI thread.
			if (mCurrentIndex >= 4)
			{
				if (mTimerTask != null)
	    		{
	    			mTimerTask.cancel();
	    			VideoViewActivity.this.onRecording();
	    		}		
			}
		}
		
		/**
		 * show it
		 */
		public void onShow()
		{
			// show() runs onCreate on the first call, which creates mTimer and mHandler before
			// anything is scheduled here. A cancelled TimerTask cannot be scheduled again, so each
			// show needs a fresh one.
			show();
			mCurrentIndex = 0;	
			if (mTimerTask != null)
    		{
				mTimerTask.cancel();  
    		}  
			mTimerTask = new MyTimerTask();
			mTimer.schedule(mTimerTask, 0, 1000);
		   
		}
		
		/**
		 * hide it
		 */
		public void onHide()
		{
			// hide() keeps the dialog instance, so onShow can reuse it with its timer and handler.
			hide();
			if (mTimerTask != null)
    		{
    			mTimerTask.cancel();
    		}   			
		}
		
		/**
		 * Timer task that posts a redraw message to the dialog handler
		 *
		 */
		class MyTimerTask extends TimerTask
		{  
		    /**
		     * Runs on the timer thread and only posts 0x100, so onCustomDraw touches the image
		     * view on the handler's thread.
		     */
		    public void run() 
	    	{  
		    	Message message = mHandler.obtainMessage(0x100); 
		    	message.sendToTarget(); 

	    	}
	    }
		
	};
};
