/*
 * Plays a list of images as an animated slideshow on a background thread, and lays out caption
 * text onto those images. GraphicEngine is built on a Looper thread with a video size and keeps
 * the per-image ActionInfo entries in EngineParameters. prepareStart() replaces those entries and
 * starts the single DataThread. For each entry the thread builds a frame through getBitmap(),
 * which draws any caption with the static text helpers and scales the result to the video size,
 * then runs one transition effect whose frames pass through onNewFrame(). Frames, progress and
 * end-of-list reach the callbacks as mUiHandler messages, and the shared mEngineState lets stop()
 * end the loops.
 */
package ffcs.app.weivideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GraphicEngine {

	/**
	 * One image's playback entry: the three times are frame counts for the enter, hold and leave
	 * phases of mActionMethod, and mImageEditInfo gives the image and caption to render.
	 */
	public static class ActionInfo {
		public ActionMethod mActionMethod;
		public int mActionFirstTime = 0;
		public int mActionSecondTime = 0;
		public int mActionThirdTime = 0;
		public ImageEditInfo mImageEditInfo;
		public String mText;
		public Rect mRectFont;
		public boolean mUserDraw = false;
		public int mFontColor = Color.BLACK;

		public static ActionInfo getInstance() {
			return (new ActionInfo());
		}
	};

	public interface DrawEvent {
		void onDrawEvent(Bitmap bitmap);
	}

	public interface TaskEndEvent {
		void onTaskEndEvent();
	}

	public interface TaskInterruptEvent {
		void onTaskInterruptEvent();
	}

	public interface SeekBarUpdateEvent {
		void onSeekBarUpdateEvent(int currentIndex, int currentFrame);
	}

	public enum EngineState {
		ENGINE_PREPARE, ENGINE_ACTIVITY, ENGINE_PAUSE, ENGINE_STOP, ENGINE_MODIFY
	};

	/**
	 * ACTION_NUMBER has no case in run(), so an entry carrying it is loaded and counted in
	 * progress but shows no frames.
	 */
	public enum ActionMethod {
		ACTION_NONE, ACTION_RANDOM, ACTION_FadeInFadeOut, ACTION_MoveInMoveOut, ACTION_PieceInPieceOut, ACTION_NUMBER
	};

	public class EngineParameters {
		private List<ActionInfo> mActionInfoList = null;

		public EngineParameters() {
			mActionInfoList = new ArrayList<ActionInfo>();
		}

		/**
		 * Appends one fade entry per file with 50 enter, 100 hold and 50 leave frames; isDefault
		 * is not read, and unlike modify() and get() this does not lock the list.
		 */
		public void insert(ArrayList<ImageEditInfo> files, boolean isDefault) {
			if (mActionInfoList == null) {
				mActionInfoList = new ArrayList<ActionInfo>();
			}
			Iterator<ImageEditInfo> itor = files.iterator();
			while (itor.hasNext()) {
				ImageEditInfo cur = itor.next();
				ActionInfo actionInfo = new ActionInfo();
				actionInfo.mActionFirstTime = 50;
				actionInfo.mActionSecondTime = 100;
				actionInfo.mActionThirdTime = 50;
				actionInfo.mImageEditInfo = cur;
				actionInfo.mActionMethod = ActionMethod.ACTION_FadeInFadeOut;
				mActionInfoList.add(actionInfo);
			}
		}

		public void insert(ArrayList<ActionInfo> list) {
			if (list != null) {
				if (mActionInfoList == null) {
					mActionInfoList = new ArrayList<ActionInfo>();
				}
				mActionInfoList.addAll(list);
			}
		}

		/**
		 * Replaces the whole list under the list's own lock, and a null list leaves it empty;
		 * during playback, later get() calls see the new entries at indices the thread has not
		 * reached yet.
		 */
		public void modify(ArrayList<ActionInfo> list) {
			synchronized (mActionInfoList) {
				mActionInfoList.clear();
				if (list != null) {
					mActionInfoList.addAll(list);
				}
			}
		}

		/**
		 * Returns null for an index outside the list, which run() takes as the end of the
		 * slideshow.
		 */
		public ActionInfo get(int index) {
			synchronized (mActionInfoList) {
				if (index >= 0 && mActionInfoList != null && index < mActionInfoList.size()) {
					return (mActionInfoList.get(index));
				} else {
					return (null);
				}
			}
		}
	};

	/**
	 * Worker that renders every frame into mDrawBitmap through mDrawCanvas; mCurrentIndex is the
	 * number of entries taken from the list so far.
	 */
	class DataThread extends Thread {

		private int mCurrentIndex = 0;
		private Bitmap mResourceBitmap = null;
		private Bitmap mDrawBitmap = null;
		private Canvas mDrawCanvas = null;

		/**
		 * Allocates a fresh video-sized ARGB_8888 drawing surface and recycles any earlier one; it
		 * must run before any effect, since every effect draws on mDrawCanvas.
		 */
		public void createResource() {
			if (mResourceBitmap != null) {
				mResourceBitmap.recycle();
				mResourceBitmap = null;
			}

			if (mDrawBitmap != null) {
				mDrawBitmap.recycle();
			}
			mDrawBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Config.ARGB_8888);
			if (mDrawCanvas != null) {
				mDrawCanvas = null;
			}
			mDrawCanvas = new Canvas(mDrawBitmap);
		}

		public void releaseResource() {
			// Waits until the worker thread is no longer alive; called on that thread itself, as
			// from run(), it does not wait.
			while (this != Thread.currentThread() && mDataThread != null && mDataThread.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (mResourceBitmap != null) {
				mResourceBitmap.recycle();
				mResourceBitmap = null;
			}
			mDrawCanvas = null;
			if (mDrawBitmap != null) {
				mDrawBitmap.recycle();
				mDrawBitmap = null;
			}
		}

		/**
		 * Only ENGINE_STOP ends playback; ENGINE_PAUSE and ENGINE_MODIFY leave every loop running.
		 */
		private boolean isExitThread() {
			if (getEngineState() == EngineState.ENGINE_STOP) {
				return (true);
			}
			return (false);
		}
		/**
		 * Plays entries in list order until get() returns null or the state becomes ENGINE_STOP,
		 * then frees the surface on this thread.
		 */
		@Override
		public void run() {
			setThreadExit(false);
			createResource();
			mCurrentIndex = 0;
			// The state becomes ENGINE_ACTIVITY only here, so until the thread reaches this line
			// stop() sees ENGINE_PREPARE and does not set ENGINE_STOP.
			setEngineState(EngineState.ENGINE_ACTIVITY);
			// Reads the field once, so the loop keeps working on the same list after stop() nulls
			// mActionParameters.
			EngineParameters parameters = mActionParameters;
			if (parameters != null) {
				ActionInfo info = null;
				while (!isExitThread()) {

					info = parameters.get(mCurrentIndex);
					if (info == null) {
						break;
					}
					// Advanced before loading, so an image whose getBitmap() returns null is
					// skipped with no frames and no progress message.
					mCurrentIndex++;
					if (mResourceBitmap != null) {
						mResourceBitmap.recycle();
						mResourceBitmap = null;
					}
					// The previous source image is recycled before the next is loaded, so one
					// source bitmap is held at a time.
					mResourceBitmap = getBitmap(info.mImageEditInfo);

					int actionFirstTime = info.mActionFirstTime;
					int actionSecondTime = info.mActionSecondTime;
					int actionThirdTime = info.mActionThirdTime;
					if (mResourceBitmap != null) {
						switch (info.mActionMethod) {
						case ACTION_NONE:
							MotionNone(actionFirstTime, actionSecondTime, actionThirdTime);
							break;
						case ACTION_RANDOM:
							MotionRandom(actionFirstTime, actionSecondTime, actionThirdTime);
							break;
						case ACTION_FadeInFadeOut:
							FadeInFadeout(actionFirstTime, actionSecondTime, actionThirdTime);
							break;
						case ACTION_MoveInMoveOut:
							MoveInMoveOut(actionFirstTime, actionSecondTime, actionThirdTime);
							break;
						case ACTION_PieceInPieceOut:
							PiecesInPiecesOut(actionFirstTime, actionSecondTime, actionThirdTime);
							break;
						}
						// arg1 is the count of entries taken so far, for example 3 after the third
						// image; arg2 is always 0.
						if (mSeekBarUpdateEvent != null) {
							Message msg = new Message();
							msg.what = ENGINE_PROGRESS;
							msg.arg1 = mCurrentIndex;
							msg.arg2 = 0;
							if (mUiHandler != null) {
								mUiHandler.sendMessage(msg);
							}
						}
					}
				}
				// info is null only when the list ran out; a loop ended by ENGINE_STOP sends no
				// task-end message.
				if (info == null) {
					Message msg = new Message();
					msg.what = ENGINE_TASK_END;
					if (mUiHandler != null) {
						mUiHandler.sendMessage(msg);
					}
				}
				setEngineState(EngineState.ENGINE_STOP);
			}

			// Clears any frame still queued, so no pending message points at the surface recycled
			// just below.
			if (mUiHandler != null) {
				mUiHandler.removeMessages(ENGINE_UI_UPDATE);
			}
			setThreadExit(true);
			releaseResource();
		}

		/**
		 * Delivers one frame and returns false once the engine is stopped, which ends the calling
		 * effect loop. In simulation mode it drops any frame still queued, posts this bitmap
		 * reference itself rather than a copy, and sleeps 40 ms, about 25 frames a second.
		 * Otherwise it calls draw() directly on the worker thread with no delay.
		 */
		private boolean onNewFrame(Bitmap bitmap) {
			boolean bResult = false;
			if (!isExitThread()) {
				if (mIsSimulationVideo) {
					if (mUiHandler != null) {
						mUiHandler.removeMessages(ENGINE_UI_UPDATE);
						Message msg = new Message();
						msg.what = ENGINE_UI_UPDATE;
						msg.obj = bitmap;
						if (mUiHandler != null) {
							mUiHandler.sendMessage(msg);
						}
					}
					// Checked again after posting, so a stop that arrives during the send skips
					// the sleep.
					if (isExitThread()) {
						return (bResult);
					}
					try {
						// With the default 50, 100 and 50 frames, one image takes at least 200 ×
						// 40 ms = 8 s.
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					draw(bitmap);
				}
				bResult = true;
			}

			return (bResult);
		}

		public Bitmap setAlpha(Bitmap sourceImg, int number) {
			int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];
			sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
			number = number * 255 / 100;
			for (int i = 0; i < argb.length; i++) {
				argb[i] = (number << 24) | (argb[i] & 0x00FFFFFF);
			}
			sourceImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Config.ARGB_8888);
			return sourceImg;
		}


		/**
		 * Picks one of four effects per image: nextInt() % 4 lies in -3..3, and Math.abs maps it
		 * to 0..3.
		 */
		private void MotionRandom(int actionFirstTime, int actionSecondTime, int actionThirdTime) {
			Random random = new Random();
			int n = random.nextInt() % 4;
			switch (Math.abs(n)) {
			case 0:
				MotionNone(actionFirstTime, actionSecondTime, actionThirdTime);
				break;
			case 1:
				FadeInFadeout(actionFirstTime, actionSecondTime, actionThirdTime);
				break;
			case 2:
				MoveInMoveOut(actionFirstTime, actionSecondTime, actionThirdTime);
				break;
			case 3:
				PiecesInPiecesOut(actionFirstTime, actionSecondTime, actionThirdTime);
				break;
			}
		}

		/**
		 * Shows the image unchanged for the sum of the three phase lengths, redrawing it on black
		 * each frame.
		 */
		private void MotionNone(int actionFirstTime, int actionSecondTime, int actionThirdTime) {
			int total = actionFirstTime + actionSecondTime + actionThirdTime;
			for (int i = 0; i < total && !isExitThread(); i++) {
				mDrawCanvas.drawRGB(0, 0, 0);
				mDrawCanvas.drawBitmap(mResourceBitmap, 0, 0, null);
				if (!onNewFrame(mDrawBitmap)) {
					break;
				}
			}
		}
		/**
		 * Slides the image in from the right, holds it, then slides it out to the left. The offset
		 * grows with the square of the frame number, s0 = i*i*W/(n*n), so motion starts slowly and
		 * reaches the full width W on the last frame. For example, W = 480 and n = 50 give rate
		 * 0.192; at i = 10, s0 = 19 and dst.left = 461.
		 */
		private void MoveInMoveOut(int actionFirstTime, int actionSecondTime, int actionThirdTime) {
			if (actionFirstTime > 0) {
				float rate = ((float) mVideoWidth) / (actionFirstTime * actionFirstTime);
				Rect src = new Rect(0, 0, mVideoWidth, mVideoHeight);
				Rect dst = new Rect(0, 0, mVideoWidth, mVideoHeight);

				for (int i = 1; i <= actionFirstTime; i++) {
					if (isExitThread()) {
						return;
					}
					mDrawCanvas.drawRGB(0, 0, 0);
					int s0 = (int) (i * rate * i);
					dst.left = mVideoWidth - s0;
					dst.right = mVideoWidth * 2 - s0;
					mDrawCanvas.drawBitmap(mResourceBitmap, src, dst, null);
					if (!onNewFrame(mDrawBitmap)) {
						break;
					}
				}
			}

			// The hold phase posts the source bitmap itself, leaving the drawing surface
			// untouched.
			if (actionSecondTime > 0) {
				for (int i = 0; i < actionSecondTime; i++) {
					if (isExitThread()) {
						return;
					}
					if (!onNewFrame(mResourceBitmap)) {
						break;
					}
				}
			}

			if (actionThirdTime > 0) {
				float rate = ((float) mVideoWidth) / (actionThirdTime * actionThirdTime);
				Rect src = new Rect(0, 0, mVideoWidth, mVideoHeight);
				Rect dst = new Rect(0, 0, mVideoWidth, mVideoHeight);

				// Here dst moves left by s0, so on the last frame, i = n, the image lies fully
				// past the left edge.
				for (int i = 1; i <= actionThirdTime && !isExitThread(); i++) {
					mDrawCanvas.drawRGB(0, 0, 0);
					int s0 = (int) (i * rate * i);
					dst.left = -s0;
					dst.right = mVideoWidth - s0;
					mDrawCanvas.drawBitmap(mResourceBitmap, src, dst, null);
					if (!onNewFrame(mDrawBitmap)) {
						break;
					}
				}
			}
		}

		/**
		 * Fades the image in over black, holds it, then fades it out. Alpha is i*(100/n)*255/100,
		 * so for n = 50 the first phase climbs 0, 5, 10 up to 249 and does not reach 255 before
		 * the hold.
		 */
		private void FadeInFadeout(int actionFirstTime, int actionSecondTime, int actionThirdTime) {
			if (actionFirstTime > 0) {
				float rate = 100.0f / actionFirstTime;
				Paint bmpPaint = new Paint();
				for (int i = 0; i < actionFirstTime; i++) {
					if (isExitThread()) {
						return;
					}
					mDrawCanvas.drawRGB(0, 0, 0);
					bmpPaint.setAlpha((int) (i * rate * 255 / 100));
					mDrawCanvas.drawBitmap(mResourceBitmap, 0, 0, bmpPaint);
					if (!onNewFrame(mDrawBitmap)) {
						break;
					}
				}
			}

			if (actionSecondTime > 0) {
				for (int i = 0; i < actionSecondTime; i++) {
					if (isExitThread()) {
						return;
					}
					if (!onNewFrame(mResourceBitmap)) {
						break;
					}
				}
			}

			if (actionThirdTime > 0) {
				float rate = 100.0f / actionThirdTime;
				Paint bmpPaint = new Paint();
				// Counts down from n to 0, so it shows n + 1 frames, starting at alpha 255 and
				// ending on plain black.
				for (int i = actionThirdTime; i >= 0 && !isExitThread(); i--) {
					mDrawCanvas.drawRGB(0, 0, 0);
					bmpPaint.setAlpha((int) (i * rate * 255 / 100));
					mDrawCanvas.drawBitmap(mResourceBitmap, 0, 0, bmpPaint);
					if (!onNewFrame(mDrawBitmap)) {
						break;
					}
				}
			}
		}

		/**
		 * Splits the width into n vertical strips, one per frame, with the remainder added to the
		 * last strip. For example, W = 480 and n = 50 give strips 9 pixels wide and a last strip
		 * from 441 to 480.
		 */
		private void PiecesInPiecesOut(int actionFirstTime, int actionSecondTime, int actionThirdTime) {
			if (actionFirstTime > 0) {
				int xPieces = mVideoWidth / actionFirstTime;
				int xRemained = mVideoWidth % actionFirstTime;
				Rect[] array = new Rect[actionFirstTime];
				int x;
				for (x = 0; x < actionFirstTime - 1; x++) {
					if (isExitThread()) {
						return;
					}
					Rect rc = new Rect();
					rc.left = x * xPieces;
					rc.top = 0;
					rc.right = rc.left + xPieces;
					rc.bottom = mVideoHeight;
					array[x] = rc;
				}
				Rect rc = new Rect();
				rc.left = (actionFirstTime - 1) * xPieces;
				rc.top = 0;
				rc.right = rc.left + xPieces + xRemained;
				rc.bottom = mVideoHeight;
				array[actionFirstTime - 1] = rc;
				// Reveals strips from left to right on top of whatever the surface held from the
				// previous frame, because this phase does not clear it first.
				for (x = 0; x < actionFirstTime; x++) {
					if (isExitThread()) {
						return;
					}
					mDrawCanvas.drawBitmap(mResourceBitmap, array[x], array[x], null);
					if (!onNewFrame(mDrawBitmap)) {
						break;
					}
				}
			}

			if (actionSecondTime > 0) {
				for (int i = 0; i < actionSecondTime; i++) {
					if (isExitThread()) {
						return;
					}
					if (!onNewFrame(mResourceBitmap)) {
						break;
					}
				}
			}

			if (actionThirdTime > 0) {
				int xPieces = mVideoWidth / actionThirdTime;
				int xRemained = mVideoWidth % actionThirdTime;
				Rect[] array = new Rect[actionThirdTime];
				int x;
				for (x = 0; x < actionThirdTime - 1; x++) {
					if (isExitThread()) {
						return;
					}
					Rect rc = new Rect();
					rc.left = x * xPieces;
					rc.top = 0;
					rc.right = rc.left + xPieces;
					rc.bottom = mVideoHeight;
					array[x] = rc;
				}
				Rect rc = new Rect();
				rc.left = (actionThirdTime - 1) * xPieces;
				rc.top = 0;
				rc.right = rc.left + xPieces + xRemained;
				rc.bottom = mVideoHeight;
				array[actionThirdTime - 1] = rc;
				Paint pa = new Paint();
				pa.setARGB(255, 0, 0, 0);
				// Covers the strips with black from right to left, so a run that is not stopped
				// ends on a fully black surface.
				for (x = actionThirdTime - 1; x >= 0 && !isExitThread(); x--) {
					mDrawCanvas.drawRect(array[x], pa);
					if (!onNewFrame(mDrawBitmap)) {
						break;
					}
				}
			}
		}
	};

	public final static int IMAGE_WIDTH = 480;
	public final static int IMAGE_HEIGHT = 320;
	public final static int VIDEO_SMALL_WIDTH = 240;
	public final static int VIDEO_SMALL_HEIGHT = 160;
	/**
	 * Message codes for mUiHandler; of these, this class sends and handles only ENGINE_UI_UPDATE,
	 * ENGINE_TASK_END and ENGINE_PROGRESS.
	 */
	private final int DATA_THREAD_INIT = 0x00;
	private final int ANIMATION_NEXT = 0x01;
	private final int ENGINE_STATE = 0x02;
	private final int ENGINE_UI_UPDATE = 0x03;
	private final int ENGINE_TASK_END = 0x04;
	private final int ENGINE_PROGRESS = 0x05;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private int mVideoTime = 0;
	private EngineParameters mActionParameters = null;
	private DrawEvent mDrawEvent = null;
	private TaskEndEvent mTaskEndEvent = null;
	private TaskInterruptEvent mTaskInterruptEvent = null;
	private SeekBarUpdateEvent mSeekBarUpdateEvent = null;
	private EngineState mEngineState = EngineState.ENGINE_PREPARE;
	/**
	 * Static, so the most recently built engine's application context serves the static
	 * DrawUserText(); an engine must be constructed before that method is called.
	 */
	private static Context mContext = null;

	private Handler mUiHandler = null;
	private DataThread mDataThread = null;
	private boolean mIsSimulationVideo = true;
	private Boolean mIsThreadExit = false;
	/**
	 * Clamps the video size: a width above PHOTO_BIG_WIDTH becomes the PHOTO_BIG size, a width
	 * below 240 becomes 240 x 160, and any other width keeps the given height. The Handler gets no
	 * Looper argument, so it binds to the calling thread's Looper and the callbacks run on that
	 * thread.
	 */
	public GraphicEngine(Context context, DrawEvent drawEvent, TaskEndEvent taskEndEvent,TaskInterruptEvent taskInterruptEvent, boolean isSimulationVideo, int videoWidth, int videoHeight) {
		mContext = context.getApplicationContext();
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		if (mVideoWidth > AppRunTime.PHOTO_BIG_WIDTH) {
			mVideoWidth = AppRunTime.PHOTO_BIG_WIDTH;
			mVideoHeight = AppRunTime.PHOTO_BIG_HEIGHT;
		} else if (mVideoWidth < VIDEO_SMALL_WIDTH) {
			mVideoWidth = VIDEO_SMALL_WIDTH;
			mVideoHeight = VIDEO_SMALL_HEIGHT;
		}
		mDrawEvent = drawEvent;
		mTaskEndEvent = taskEndEvent;
		mTaskInterruptEvent = taskInterruptEvent;
		mIsSimulationVideo = isSimulationVideo;
		mActionParameters = new EngineParameters();
		mDataThread = new DataThread();
		mUiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ENGINE_UI_UPDATE:
					draw((Bitmap) msg.obj);
					break;
				case ENGINE_TASK_END:
					taskEnd();
					break;
				case ENGINE_PROGRESS:
					onSeekBarUpdateEvent(msg.arg1, msg.arg2);
					break;
				}
			}
		};
	}

	public void modifyEngineParameters(ArrayList<ActionInfo> list) {
		if (mActionParameters != null) {
			mActionParameters.modify(list);
		}
	}

	/**
	 * Loads the list and starts the worker. A Thread can be started only once, so a second call
	 * throws IllegalThreadStateException, and after stop() mDataThread is null and nothing starts.
	 */
	public void prepareStart(ArrayList<ActionInfo> list, int time) {
		mVideoTime = time;
		if (mActionParameters != null) {
			mActionParameters.modify(list);
		}
		if (mDataThread != null) {
			mDataThread.start();
		}
	}

	public synchronized EngineState getEngineState() {
		return (mEngineState);
	}

	private synchronized void setEngineState(EngineState es) {
		synchronized (mEngineState) {
			mEngineState = es;
		}
	}

	public synchronized boolean getIsThreadExit() {
		return (mIsThreadExit);
	}

	private synchronized void setThreadExit(boolean state) {
		synchronized (mIsThreadExit) {
			mIsThreadExit = state;
		}
	}

	public void start() {
	}

	public void pause() {
		setEngineState(EngineState.ENGINE_PAUSE);
	}

	public void resume() {
		setEngineState(EngineState.ENGINE_ACTIVITY);
	}

	/**
	 * An active or paused engine is moved to ENGINE_STOP; the references are cleared regardless, so
	 * later frames and messages are silently dropped.
	 */
	public void stop() {
		if (EngineState.ENGINE_ACTIVITY == getEngineState() || EngineState.ENGINE_PAUSE == getEngineState()) {
			setEngineState(EngineState.ENGINE_STOP);
		}
		mActionParameters = null;
		mDrawEvent = null;
		mUiHandler = null;
		mDataThread = null;
	}

	/**
	 * Runs on the handler thread for posted frames, or on the worker thread when not simulating,
	 * so a DrawEvent must cope with either.
	 */
	private void draw(Bitmap bitmap) {
		if (mDrawEvent != null) {
			mDrawEvent.onDrawEvent(bitmap);
		}
	}

	private void taskEnd() {
		if (mTaskEndEvent != null) {
			mTaskEndEvent.onTaskEndEvent();
		}
	}

	private void onSeekBarUpdateEvent(int currentIndex, int currentFrame) {
		if (mSeekBarUpdateEvent != null) {
			mSeekBarUpdateEvent.onSeekBarUpdateEvent(currentIndex, currentFrame);
		}
	}

	public void setDrawEventEmpty() {
		mDrawEvent = null;
	}

	public void setTaskEndEventEmpty() {
		mTaskEndEvent = null;
	}

	public void setInterruptEventEmpty() {
		mTaskInterruptEvent = null;
	}

	public void setSeekBarUpdateEvent(SeekBarUpdateEvent updateEvent) {
		mSeekBarUpdateEvent = updateEvent;
	}

	/**
	 * FontMetrics.top is negative, so descent - top is the height from the highest glyph top to
	 * the descent, rounded up; the layout and fitting methods use it as the line pitch.
	 */
	public static float getFontHeight(Paint paint) {
		FontMetrics fm = paint.getFontMetrics();
		return (float) Math.ceil(fm.descent - fm.top);
	}

	// Grows the text size until the wrapped text fills the given height (at most 100).
	public static float growTextSize(int width, int height,
			String content, Paint paint) {

		// Works on paint itself, raising its size by one point per recursive call, with the line
		// count recomputed at each size; it returns the size at which count × getFontHeight()
		// first reaches the height.
		float paintSize = paint.getTextSize();

		float[] widths = new float[] { 0 };

		if (content == null || width <= 0 || height <= 0)
			return paintSize;

		float paraHeight = 0;
		int paraWidth = width;

		CharSequence paraString = content;
		int paraStrLen = paraString.length();
		int i = 0, paraCount = 0;

		int bPoint;
		int enterPoint;
		int sPoint;

		while (i < paraStrLen) {

			// Math.max(1, ...) forces at least one character per line even when the width cannot
			// hold one, so the loop always advances.
			bPoint = Math.max(1, paint.breakText(paraString, i, paraStrLen, true, paraWidth, widths));

			// A line ends after the first newline, else after the last space, else at the width
			// limit; a newline or space at offset 0 of the segment is not taken as a break.
			enterPoint = content.substring(i, i + bPoint).indexOf('\n');
			sPoint = content.substring(i, i + bPoint).lastIndexOf(' ');
			if (enterPoint > 0) {
				i = i + enterPoint + 1;
			} else if (sPoint > 0) {
				i = i + sPoint + 1;
			} else {
				i = i + bPoint;
			}
			paraCount++;
		}

		float h = getFontHeight(paint);
		paraHeight = paraCount * h;

		if (paraHeight < height) {
			if (paintSize > 100) {
				return 100;
			}
			paint.setTextSize(paintSize + 1);
			return growTextSize(width, height, content, paint);
		}

		return paintSize;
	}

	// Shrinks the text size until the wrapped text fits into the given height.
	public static float shrinkTextSize(int width, int height, String content, Paint paint) {

		// Lowers paint's size by one point per recursive call, recounting lines each time, until
		// count × getFontHeight() is no more than the height.
		float paintSize = paint.getTextSize();
		float[] widths = new float[] { 0 };

		if (content == null || width <= 0 || height <= 0) {
			return paintSize;
		}

		float paraHeight = 0;
		int paraWidth = width;

		CharSequence paraString = content;
		int paraStrLen = paraString.length();
		int i = 0, paraCount = 0;
		int bPoint;
		int enterPoint;
		int sPoint;
		while (i < paraStrLen) {
			bPoint = Math.max(1, paint.breakText(paraString, i, paraStrLen, true, paraWidth, widths));
			enterPoint = content.substring(i, i + bPoint).indexOf('\n');
			sPoint = content.substring(i, i + bPoint).lastIndexOf(' ');
			if (enterPoint > 0) {
				i = i + enterPoint + 1;
			} else if (sPoint > 0) {
				i = i + sPoint + 1;
			} else {
				i = i + bPoint;
			}
			paraCount++;
		}

		float h = getFontHeight(paint);
		paraHeight = paraCount * h;

		if (paraHeight > height) {
			paint.setTextSize(paintSize - 1);
			return shrinkTextSize(width, height, content, paint);
		}

		return paintSize;
	}

	/**
	 * Splits str into lines with the same rules the fitting methods count by, so the line count
	 * matches theirs; a breaking newline is dropped, while a breaking space stays at the end of
	 * its line.
	 */
	public static ArrayList<String> staticLayout(int width, String str, Paint paint) {
		ArrayList<String> al = new ArrayList<String>();
		CharSequence paraString = str;
		int paraStrLen = paraString.length();
		int i = 0;
		int bPoint;
		int enterPoint;
		int sPoint;
		float[] widths = new float[] { 0 };
		while (i < paraStrLen) {
			bPoint = Math.max(1, paint.breakText(paraString, i, paraStrLen, true, width, widths));
			enterPoint = str.substring(i, i + bPoint).indexOf('\n');
			sPoint = str.substring(i, i + bPoint).lastIndexOf(' ');
			if (enterPoint > 0) {
				al.add(str.substring(i, i + enterPoint));
				i = i + enterPoint + 1;
			} else if (sPoint > 0) {
				al.add(str.substring(i, i + sPoint + 1));
				i = i + sPoint + 1;
			} else {
				al.add(str.substring(i, i + bPoint));
				i = i + bPoint;
			}
		}
		return al;
	}

	/**
	 * Renders the caption onto a transparent IMAGE_KUANG-sized bitmap, over the frame image when
	 * mKuangId is not -1, then scales it by mScale and rotates it by mArc. A caption longer than
	 * one character is fitted to the draw box, and the size left on paint is what is used; a
	 * single character takes the box's smaller side as its size.
	 */
	public static Bitmap DrawUserText(ImageEditInfo imageEditInfo) {

		Paint paint = null;
		Bitmap kuangBmp = null;
		int kuang_id = imageEditInfo.mKuangId;
		if (kuang_id != -1) {
			kuangBmp = BitmapFactory.decodeResource(mContext.getResources(), kuang_id);
		}
		paint = new Paint();
		paint.setTextSize(10);
		paint.setARGB(255, 0, 0, 0);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(imageEditInfo.mPaintColor);
		paint.setAntiAlias(true);
		ArrayList<String> typeArrayList = new ArrayList<String>();
		if (imageEditInfo.mTextStr.length() > 1) {
			// Growing stops at the first size that fills the height, and shrinking then steps back
			// down to one that fits.
			growTextSize(imageEditInfo.mDrawWidth, imageEditInfo.mDrawHeight, imageEditInfo.mTextStr, paint);
			shrinkTextSize(imageEditInfo.mDrawWidth, imageEditInfo.mDrawHeight, imageEditInfo.mTextStr, paint);
			typeArrayList = staticLayout(imageEditInfo.mDrawWidth, imageEditInfo.mTextStr, paint);
		} else {
			if (imageEditInfo.mDrawWidth > imageEditInfo.mDrawHeight) {
				paint.setTextSize(imageEditInfo.mDrawHeight);
			} else {
				paint.setTextSize(imageEditInfo.mDrawWidth);
			}
			typeArrayList = new ArrayList<String>();
			typeArrayList.add(imageEditInfo.mTextStr);
		}

		Bitmap srcTextBitmap = Bitmap.createBitmap(AppRunTime.IMAGE_KUANG_WIDTH, AppRunTime.IMAGE_KUANG_HEIGHT, Config.ARGB_8888);

		if (srcTextBitmap == null) {
			if (kuangBmp != null) {
				kuangBmp.recycle();
			}
			return null;
		}
		Canvas text_canvas = new Canvas(srcTextBitmap);
		text_canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		text_canvas.drawARGB(0, 0, 0, 0);
		if (kuangBmp != null) {
			text_canvas.drawBitmap(kuangBmp, 0, 0, null);
			kuangBmp.recycle();
		}

		// The first baseline sits textSize below the top of the text block, which is centered in
		// the draw box. For example, mDrawStartY 10, height 100, two lines of pitch 30 and size 24
		// give 24 + 10 + 20 = 54.
		float cur_y = paint.getTextSize() + imageEditInfo.mDrawStartY + (imageEditInfo.mDrawHeight - getFontHeight(paint) * typeArrayList.size()) / 2;
		Iterator<String> itor = typeArrayList.iterator();
		while (itor.hasNext()) {
			String cur = itor.next();
			// With Align.CENTER, x is the middle of the draw box, so each line is centered
			// horizontally.
			text_canvas.drawText(cur, imageEditInfo.mDrawStartX + imageEditInfo.mDrawWidth / 2, cur_y, paint);
			cur_y += getFontHeight(paint);
		}
		typeArrayList.clear();

		Matrix matrix = new Matrix();
		matrix.postScale((float) imageEditInfo.mScale, (float) imageEditInfo.mScale);
		matrix.postRotate((float) imageEditInfo.mArc);
		// With a matrix, the result's size is the bounds of the scaled and rotated box;
		// getBitmap() then centers it on the frame center.
		Bitmap newSrcTextBitmap = Bitmap.createBitmap(srcTextBitmap, 0, 0, AppRunTime.IMAGE_KUANG_WIDTH, AppRunTime.IMAGE_KUANG_HEIGHT, matrix, false);
		srcTextBitmap.recycle();
		return newSrcTextBitmap;
	}

	/**
	 * Builds one playback frame: loads the image at the PHOTO_BIG size, draws the caption bitmap
	 * centered on mKuangCenterX/Y, then scales to the video size when the sizes differ. Returns
	 * null when the image does not load or any exception is thrown, and run() then skips that
	 * image.
	 */
	public Bitmap getBitmap(ImageEditInfo imageEditInfo) {
		int const_image_width = AppRunTime.PHOTO_BIG_WIDTH;
		int const_image_height = AppRunTime.PHOTO_BIG_HEIGHT;
		Bitmap bmpResult = null;
		Bitmap bitmapOrg = null;
		try {
			bitmapOrg = FileOperationUtils.GetThumbnailImage(imageEditInfo.mImagePath, IMAGE_WIDTH, IMAGE_HEIGHT, const_image_width, const_image_height);
			if (bitmapOrg != null) {
				bmpResult = Bitmap.createBitmap(const_image_width, const_image_height, Config.ARGB_8888);
				if (bmpResult == null) {
					bitmapOrg.recycle();
					bitmapOrg = null;
					return null;
				}
				Canvas bit_canvas = new Canvas(bmpResult);
				bit_canvas.drawBitmap(bitmapOrg, 0, 0, null);
				bitmapOrg.recycle();
				bitmapOrg = null;
				if (imageEditInfo.mTextStr != null) {
					Bitmap textBitmap = DrawUserText(imageEditInfo);
					if (textBitmap != null) {
						float width = textBitmap.getWidth();
						float height = textBitmap.getHeight();
						float posx = imageEditInfo.mKuangCenterX - width / 2;
						float posy = imageEditInfo.mKuangCenterY - height / 2;
						bit_canvas.drawBitmap(textBitmap, posx, posy, null);
						textBitmap.recycle();
					}
				}
				// The scale factors are video size over base size, applied as one filtered
				// createBitmap; the base bitmap is recycled once the scaled copy exists.
				if (mVideoWidth != const_image_width || mVideoHeight != const_image_height) {
					float scaleWidth = ((float) mVideoWidth) / const_image_width;
					float scaleHeight = ((float) mVideoHeight) / const_image_height;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap extractBmp = Bitmap.createBitmap(bmpResult, 0, 0, const_image_width, const_image_height, matrix, true);
					bmpResult.recycle();
					bmpResult = extractBmp;
				}
			}
		} catch (Exception e) {
			if (bmpResult != null) {
				bmpResult.recycle();
				bmpResult = null;
			}
			if (bitmapOrg != null) {
				bitmapOrg.recycle();
				bmpResult = null;
			}
		}
		return bmpResult;
	}

}
