/*
 * Shows a grid of thumbnail images from the video frame folder, where each image stands for an mp4
 * with the same base name in the video folder. Each resume starts a loader thread that decodes
 * thumbnails, draws a mask over them and posts them to mThreadHandler on the main thread, which
 * places them into the adapter's prebuilt rows. Each pause raises mThreadExit and joins the loader
 * before moving on. A tap opens MyVideoView with the derived mp4 path. A long press asks for
 * confirmation, then deletes both the image and its mp4 and rebuilds mImageFiles so the loader's
 * indices match the rows left.
 */
package ffcs.app.weivideo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoListView extends BaseActivity {
	private GridView mGridview = null;
	private File[] mImageFiles = null;
	private ImageAdapter mImageAdapter = null;
	private Handler mThreadHandler = null;
	private Thread mThread = null;
	private ImageButton mBackBtn = null;
	private TextView mTvNumberSelect = null;
	
	/**
	 * Size limits handed to GetThumbnailImage for each decoded thumbnail.
	 */
	private final int MAX_IMAGE_WIDTH = 320;
	private final int MAX_IMAGE_HEIGHT = 320;
	
	/**
	 * Row id of the last long-pressed item; -1 means none yet, and the dialog's confirm button
	 * then deletes nothing.
	 */
	private int mCurrentLongClickId = -1;
	
	private volatile Boolean mThreadExit = false;

	@Override
	protected void onCreateInit(Bundle savedInstanceState) {
		
		this.setContentView(R.layout.videolistview);
		mTvNumberSelect = (TextView) findViewById(R.id.tvNumberSelect);
		mBackBtn = (ImageButton) findViewById(R.id.btnhome);
		mBackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		File file = new File(FileOperationUtils.getVideoFrameFolder());
		ImageFileFilter imageFilter = new ImageFileFilter();
		// listFiles returns null if the frame folder is missing or unreadable; the list is then
		// empty.
		mImageFiles = file.listFiles(imageFilter);
		if (mImageFiles == null)
			mImageFiles = new File[0];

		// The adapter builds its rows from mImageFiles in its constructor, so the file list must
		// be set before this line.
		mImageAdapter = new ImageAdapter(this,mImageFiles.length);
		mGridview = (GridView) findViewById(R.id.gridview);
		mGridview.setAdapter(mImageAdapter);
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {				
				// getItem returns null for a position outside the row list, which ends the click
				// here.
				ListItemView item = (ListItemView)mImageAdapter.getItem(position);
				if (item == null)
					return;
				
				// Example: ".../frames/abc.jpg" gives startpoint just after the last slash and
				// endpoint at the last dot, so the video path is the video folder plus "abc.mp4";
				// a name with no dot after the last slash makes substring throw.
				int startpoint = item.mImagePath.lastIndexOf("/") + 1;
				int endpoint = item.mImagePath.lastIndexOf(".");
				String videoPath = FileOperationUtils.getWeiVideoFolder()+item.mImagePath.substring(startpoint, endpoint)+".mp4";
				try {
					Intent intent = new Intent();
					intent.putExtra("videopath", videoPath);
					intent.setClass(VideoListView.this, MyVideoView.class);
					startActivity(intent);	
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		mGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				ListItemView item = (ListItemView)mImageAdapter.getItem(position);
				if (item != null)
				{
					// deleteItem later matches rows by this mItemId, not by grid position.
					mCurrentLongClickId = item.mItemId;
					deleteVideoAlert();
				}
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
		
		// Bound to the main looper so adapter and ImageView updates run on the UI thread; for what
		// 1, arg1 is the row index and obj the thumbnail.
		mThreadHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					mThread.start();
					break;
				case 1: {
					int index = msg.arg1;
					Bitmap bitmap = (Bitmap) msg.obj;
					if (mImageAdapter != null && bitmap != null) {
						mImageAdapter.setItem(index, bitmap);
					}
					break;
				}
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		// A new Thread is made on each resume because a Thread object can be started only once,
		// and onPause has joined the previous one.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				// mThreadExit is a Boolean that is reassigned, so each synchronized block may lock
				// a different object; volatile keeps the flag shared between threads.
				synchronized (mThreadExit)
				{
					mThreadExit = false;
				}
				
				// Decoded once per run and drawn at the top-left of every thumbnail; drawing needs
				// the thumbnail to be mutable for the Canvas.
				Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.block_video);
				for (int i = 0; i < mImageFiles.length; i++) {
					
					synchronized (mThreadExit)
					{
						if (mThreadExit == true)
							return;
					}
					
					Bitmap bitmap = FileOperationUtils.GetThumbnailImage(mImageFiles[i].getAbsolutePath(),MAX_IMAGE_WIDTH,MAX_IMAGE_HEIGHT,AppRunTime.GRIDVIEW_ITEM_IMAGE_SIZE);
					if (bitmap != null)
					{
						if (mask != null)
						{
							Canvas canvas = new Canvas(bitmap);
							canvas.drawBitmap(mask, 0, 0, null);
						}
						
						// Checked again after the slow decode, so a thumbnail finished after pause
						// is recycled instead of posted.
						synchronized (mThreadExit)
						{
							if (mThreadExit)
							{
								bitmap.recycle();
								return;
							}
						}
						
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = i;
						msg.obj = bitmap;
						mThreadHandler.sendMessage(msg);
						try {
							// Short pause between posts that spaces the UI updates.
							Thread.sleep(10);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		mThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		try {
			// The join inside blocks the UI thread until the loader reaches its next flag check,
			// which can take up to one thumbnail decode.
			onStopThread();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees each row's thumbnail; the loader was already joined in onPause, so no new bitmaps
		// arrive during this loop.
		for (int i = 0; i < mImageAdapter.getCount(); i++) {
			ListItemView cur = mImageAdapter.mImageViews.get(i);
			if (cur.mBitmap != null) {
				cur.mBitmap.recycle();
				cur.mBitmap = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Raises the flag and waits for the loader to stop at its next check, so a loader started
	 * on resume never runs alongside it.
	 */
	private void onStopThread() throws InterruptedException {
		
		synchronized (mThreadExit)
		{
			mThreadExit = true;
		}
		mThread.join();
	}
	/**
	 * Inflates every row view up front and hands the stored view back from getView, ignoring
	 * convertView, so each row keeps its own thumbnail and check badge.
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<ListItemView> mImageViews = new ArrayList<ListItemView>();
		/**
		 * Checked rows in the order they were checked; a row's place in this list is its
		 * mCheckNumber.
		 */
		private List<ListItemView> mTotalChecks = new ArrayList<ListItemView>();
		private int mCount = 0;
		private Context mContext = null;

		public ImageAdapter(Context context, int count) {
			mContext = context;
			mCount = count;
			InitListPrepare();
		}
		
		/**
		 * Returns image paths in check order, the first checked first.
		 */
		public ArrayList<String> getSelectImages()
		{
			ArrayList<String> result = new ArrayList<String>();
			Iterator<ListItemView> itor = mTotalChecks.iterator();
			while (itor.hasNext()) {
				ListItemView cur = itor.next();
				result.add(cur.mImagePath);
			}
			
			return result;
		}

		/**
		 * One inflated row per file, showing a loading image until the loader sets its thumbnail;
		 * mItemId starts as the file index.
		 */
		private void InitListPrepare() {
			if (mImageViews != null)
				mImageViews.clear();
				
			if (mTotalChecks != null)
				mTotalChecks.clear();
			
			for (int i = 0; i < mImageFiles.length; i++) {
				View convertView = LayoutInflater.from(mContext).inflate(R.layout.listview, null);
				ListItemView itemView = new ListItemView(mContext);
				itemView.mItemId = i;
				itemView.mView = convertView;
				itemView.mImageView = (ImageView) convertView.findViewById(R.id.item_image);
				itemView.mImageView.setImageResource(R.drawable.loading);
				itemView.mImagePath = mImageFiles[i].getAbsolutePath();
				mImageViews.add(itemView);
			}
		}
		
		/**
		 * Toggles a row by mItemId. Example: with A, B and C checked as 0, 1 and 2, checking B
		 * again unchecks it and moves C to 1, leaving [A, C], while rows before B keep their
		 * numbers. An unchecked row is appended with the current list size as its number.
		 */
		public void checkItem(ListItemView item)
		{
			List<ListItemView> tempChecks = new ArrayList<ListItemView>();
			boolean bFound = false;
			Iterator<ListItemView> itor = mTotalChecks.iterator();
			while (itor.hasNext()) {
				ListItemView cur = itor.next();
				if (cur.mItemId == item.mItemId) {
					item.mIsCheck = false;
					bFound = true;
					onCheckChange(item);
					while(itor.hasNext())
					{
						cur = itor.next();
						tempChecks.add(cur);
						cur.mCheckNumber--;
						onCheckChange(cur);
					}
				} else {
					tempChecks.add(cur);
				}
			}
			if (bFound)
			{
				mTotalChecks.clear();
				mTotalChecks = tempChecks;
			}
			else
			{
				item.mCheckNumber = mTotalChecks.size();
				item.mIsCheck = true;
				mTotalChecks.add(item);
				onCheckChange(item);
			}
			// The counter shows how many rows are checked now.
			mTvNumberSelect.setText(mTotalChecks.size()+"");
		}
		
		private void onCheckChange(ListItemView item) {
			if (item != null)
				item.update();
		}

		/**
		 * Removes every row whose mItemId matches and deletes its image and the mp4 derived the
		 * same way as on click; mCount drops once per match, and the results of delete are not
		 * checked.
		 */
		private void deleteItem(int itemId) {
			Iterator<ListItemView> itor = mImageViews.iterator();
			List<ListItemView> temp = new ArrayList<ListItemView>();
			while (itor.hasNext()) {
				ListItemView cur = itor.next();
				if (cur.mItemId == itemId) {
					mCount--;
					int startpoint = cur.mImagePath.lastIndexOf("/") + 1;
					int endpoint = cur.mImagePath.lastIndexOf(".");
					String videoPath = FileOperationUtils.getWeiVideoFolder()+cur.mImagePath.substring(startpoint, endpoint)+".mp4";
					File fileImage = new File (cur.mImagePath);
					if (fileImage.exists())
						fileImage.delete();
					
					File fileVideo = new File (videoPath);
					if (fileVideo.exists())
						fileVideo.delete();
					
				} else {
					temp.add(cur);
				}
			}
			 mImageViews.clear();
			 mImageViews = temp;
			 // The loader's files follow the rows left, so its indices still match them.
			 File[] files = new File[temp.size()];
			 for (int i = 0; i < files.length; i++) {
				 files[i] = new File(temp.get(i).mImagePath);
			 }
			 mImageFiles = files;
			 mImageAdapter.notifyDataSetChanged();
		}
		
		/**
		 * The bounds check drops a loader index that no longer exists after a deletion, and
		 * resetting mItemId to index keeps row ids equal to positions.
		 */
		public void setItem(int index, Bitmap bitmap) {
			if (index < mImageViews.size()) {
				ListItemView item = mImageViews.get(index);
				if (item != null) {
					item.mBitmap = bitmap;
					item.mItemId = index;
					ImageView imgView = item.mImageView;
					if (imgView != null)
						imgView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || mImageViews == null || position >= mImageViews.size())
				return null;
			
			return mImageViews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Past the prebuilt rows the recycled view is returned unchanged.
			if (mImageViews != null && position < mImageViews.size()) {
				return mImageViews.get(position).mView;
			} else {
				return convertView;
			}
		}
	}
	
	/**
	 * Used as a per-row record holding the inflated view, thumbnail, check state and image path.
	 */
	class ListItemView extends View {
		public View mView = null;
		public ImageView mImageView = null;
		public Bitmap mBitmap = null;
		public boolean mIsCheck = false;
		public int mItemId = 0;
		public int mCheckNumber = 0;
		public String mImagePath = null;
		
		public ListItemView(Context context) {
			super(context);
		}

		/**
		 * Does nothing until the loader has set mBitmap. When checked, it draws a half-transparent
		 * green circle of radius 20 at (50, 50) with mCheckNumber + 1 centred across it on a
		 * baseline at y 60; for example, number 0 shows "1". When unchecked it shows mBitmap.
		 */
		public void update() {
			if (mBitmap != null && mImageView != null) {
				if (mIsCheck) {
					String  text = String.format("%d", mCheckNumber + 1);
					int x = 50, y = 50, r = 20;
					int bgColor = Color.argb(128, 0, 255, 0);
					int fontColor = Color.argb(255, 0, 0, 0);
					int fontSize = 24;
					Bitmap bitmap = Bitmap.createBitmap(mBitmap);
					Canvas canvas = new Canvas(bitmap);
					Paint paint = new Paint();
					paint.setColor(bgColor);
					canvas.drawCircle(x, y, r, paint);
					paint.setColor(fontColor);
					paint.setTextSize(fontSize);
					canvas.drawText(text, x - (int) paint.measureText(text) / 2,
							r / 2 + y, paint);
					mImageView.setImageBitmap(bitmap);
				} else {
					mImageView.setImageBitmap(mBitmap);
				}
			}
		}
	}
	
	
	/**
	 * Confirmation dialog for a long press: the positive button deletes the row recorded in
	 * mCurrentLongClickId, and the negative button only closes the dialog.
	 */
	public void deleteVideoAlert(){ 
		
        AlertDialog.Builder ad=new AlertDialog.Builder(this); 
        ad.setTitle("用户操作"); 
        ad.setMessage("您是否要删除该视频?"); 
        ad.setPositiveButton("是", new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface di, int i) { 
		    	if(mCurrentLongClickId!=-1){
		    		mImageAdapter.deleteItem(mCurrentLongClickId);
		    	}
		    } 
        }); 
        ad.setNegativeButton("否",new DialogInterface.OnClickListener(){ 
		    public void onClick(DialogInterface dialog, int which) { 
		    	
		    } 
        }); 
        ad.show();//显示消息框
	
	}
}
