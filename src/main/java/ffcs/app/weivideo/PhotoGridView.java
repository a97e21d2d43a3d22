/*
 * Shows the images of one folder (from the "filePath" extra) in a grid. The user selects photos in
 * order, can edit one in PictureEditActivity, and sends the selection to VideoPreviewActivity.
 * onCreateInit lists the files and prebuilds one ListItemView per file. Each onResume starts a
 * loader thread that decodes framed thumbnails and posts them to a main-looper Handler, which
 * stores them through setItem. onPause stops the loader with the mThreadLocker/mThreadExit
 * handshake, then frees bitmaps outside the visible range, so the next run reloads only what is
 * missing. Selection order lives in mTotalChecks; each item's mCheckNumber is its index there and
 * is drawn as a badge.
 */
package ffcs.app.weivideo;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoGridView extends BaseActivity 
{
	private static final int MAX_IMAGE_WIDTH = 140;
	private static final int MAX_IMAGE_HEIGHT = 140;
	
	/**
	 * Request code used to start the editor; onActivityResult handles only this code.
	 */
	private static final int EDIT_REQUEST_CODE = 1;

	private ImageButton mBackImageBtn;//返回标题栏按钮
	private ImageButton mSelectOkImageBtn;//选择照片完成标题栏按钮
	private TextView 	mTvNumberSelect;//标题栏"选中数"
	private GridView 	mGridview;

	private String 		mFilePath;
	private ImageAdapter mImageAdapter;
	/**
	 * The index into this array is also the adapter position and the Handler's arg1.
	 */
	private File[] 		mImageFiles;
	
	private Handler		mThreadHandler = null;		//生成图像控件显示线程的消息反馈
    private Thread		mThread = null;			//生成图像控件线程
    /**
     * Guards mThreadExit. The UI thread waits on it in onStopThread, and the loader notifies it
     * when it stops or ends.
     */
    private Object 		mThreadLocker = new Object();
    /**
     * Acts both as the stop request and as the "loader finished" marker; it is only read or
     * written under mThreadLocker.
     */
    private boolean  	mThreadExit = false;

	//实现基类初始化函数，用于设置子类UI
	@Override
	protected void onCreateInit(Bundle savedInstanceState)
	{
		//设置主屏Activity界面
		setContentView(R.layout.photogridview);
		
		//获取照片选择数对象
		mTvNumberSelect = (TextView)this.findViewById(R.id.tvNumberSelect);
		
		//获取标题栏按钮的对象
		mBackImageBtn = (ImageButton) this.findViewById(R.id.btnSelectPhotoFolder);
		//设置返回操作响应函数
		mBackImageBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PhotoGridView.this.finish();
				}
			});
		
		//获取按钮的对象
		mSelectOkImageBtn = (ImageButton) PhotoGridView.this.findViewById(R.id.btnSelectOk);
		//设置按钮响应函数			
		mSelectOkImageBtn.setOnClickListener(new View.OnClickListener()
		{
			//实现按钮点击响应函数
			public void onClick(View v)
			{
				try {
					// The list is in selection order, which matches the badge numbers.
					ArrayList<ImageEditInfo> param = mImageAdapter.getSelectImages();
					if(param.size() == 0){
						Toast.makeText(PhotoGridView.this, getResources().getString(R.string.strPhotoGridViewSelect), Toast.LENGTH_SHORT).show();
						return;
					}
					else 
					{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("param", param);
						intent.putExtras(bundle);
						intent.setClass(PhotoGridView.this, VideoPreviewActivity.class);
						startActivity(intent);
					}				
									
				} 
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
				
		// The extra must be present: new File(null) throws, and a path that is not a directory
		// makes listFiles return null.
		mFilePath = this.getIntent().getStringExtra("filePath");
		File file = new File(mFilePath);
		ImageFileFilter imageFileFilter = new ImageFileFilter();
		mImageFiles = file.listFiles(imageFileFilter);
		// The count is kept separately and returned by getCount; it equals the number of views
		// that InitListPrepare builds.
		mImageAdapter = new ImageAdapter(this, mImageFiles.length);//初始化每一列表项
		
		//通过findViewById()方法实例化一个GridView对象
		mGridview = (GridView) findViewById(R.id.gridview);
		mGridview.setAdapter(mImageAdapter);
				
		//gridview点击响应事件
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap toggles selection; checkItem renumbers the other selected items.
				ListItemView itemView = (ListItemView)mImageAdapter.getItem(position);
				if(itemView != null){					
					mImageAdapter.checkItem(itemView);				
				}																
			}											
		});
				
		//gridview长按响应事件
		mGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
					
			//长按选中并进入编辑
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListItemView itemView = (ListItemView)mImageAdapter.getItem(position);
				if(itemView != null){					
					// A long press selects the item if needed, never deselects it, then opens the
					// editor.
					if(!itemView.mIsCheck){						
						mImageAdapter.checkItem(itemView);											
					}
							
					try {
						// Stores the grid position so onActivityResult can find this item from the
						// returned edit info.
						itemView.mImageEditInfo.mItemId = position;
						
						Bundle bundle = new Bundle();
						bundle.putParcelable("editinfo", itemView.mImageEditInfo);
						Intent intent = new Intent();
						intent.setClass(PhotoGridView.this, PictureEditActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, EDIT_REQUEST_CODE);
									
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
																						
				}
						
				return true;
			}							
		});//长按选中item
		
		mThreadHandler = new Handler(Looper.getMainLooper()){

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what){
				case 0:		//启动线程
					mThread.start();
					break;
				case 1:		//更新数据项
					// arg1 is the file index and obj the finished thumbnail.
					int index = msg.arg1;
					Bitmap bitmap = (Bitmap)msg.obj;
					if(mImageAdapter != null && bitmap != null){
						mImageAdapter.setItem(index, bitmap);
					}
					break;					
				}
			}				
		};			
	}
	
	
	/**
	 * Blocks the UI thread until the loader sees the flag or ends, either of which notifies. If
	 * the loader already finished it set mThreadExit to true, so no wait happens.
	 */
	private void onStopThread() throws InterruptedException {
		synchronized (mThreadLocker) {
			if(!mThreadExit){		
				mThreadExit = true;
				mThreadLocker.wait();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		// A new Thread is built on every resume, since a Java Thread can only be started once.
		mThread = new Thread(new Runnable(){
			public void run()
			{
				Bitmap bitmap = null, kuang = null;
				// The frame is decoded once per run and drawn over every thumbnail.
				kuang = BitmapFactory.decodeResource(PhotoGridView.this.getResources(), R.drawable.block_image);
        		for(int i=0; i<mImageFiles.length; i++){
        			// The stop flag is checked before each decode; on a stop the waiting UI thread
        			// is woken before the loop breaks.
        			synchronized (mThreadLocker) {
        				if(mThreadExit){
        					mThreadLocker.notifyAll();
        					break;
        				}
					}
        			
    				// Skips an item only if it is already loaded and inside the range saved at the
    				// last pause, with first != last. Example: after a pause with first=4 and
    				// last=15, loaded items 4..15 are skipped, while 0..3 and 16.. were recycled
    				// and are decoded again. When both are 0, as before the first pause, every
    				// file is decoded.
    				if(!(mImageAdapter.mFirstVisiblePos == mImageAdapter.mLastVisiblePos ||
        					i < mImageAdapter.mFirstVisiblePos ||
        					i > mImageAdapter.mLastVisiblePos) && mImageAdapter.mImageViews.get(i).mIsLoaded){
        				continue;
        			}
        			bitmap = getPathBitmap(kuang,mImageFiles[i].getAbsolutePath());
        			if (bitmap != null) {
        				//发送消息通知加载完成的图片
    					Message msg = new Message();
    					msg.what = 1;
    					msg.arg1 = i;
    					msg.obj = bitmap;
        						
    					mThreadHandler.sendMessage(msg);
        				try {							
        					Thread.sleep(10);
        				} catch (Exception e) {
        					e.printStackTrace(); 
        				}																	
        			}				        					        			
        		}	        		
        		// Marks the run as done so a later onStopThread does not wait, and wakes one that
        		// is already waiting.
        		synchronized (mThreadLocker) {
        			mThreadExit = true;
        			mThreadLocker.notifyAll();
        		}
			}
		});
		// Cleared before the start, so a stop request made before the thread runs is not lost.
		mThreadExit = false;
		mThread.start();
		
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		try {
			// Blocks until the loader acknowledges, so it decodes no more while preparePause frees
			// the off-screen bitmaps.
			onStopThread();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Also saves the visible range that the next loader run uses to skip items.
		mImageAdapter.preparePause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Frees every thumbnail, not only the off-screen ones, and clears the loaded flags.
		for(int i=0; i<mImageAdapter.getCount(); i++){
			ListItemView cur = mImageAdapter.mImageViews.get(i);
			if(cur.mBitmap != null){
				cur.mBitmap.recycle();
				cur.mBitmap = null;
			}
			cur.mIsLoaded = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the thumbnail with the frame drawn at its top-left, or null. Canvas needs a mutable
	 * bitmap, and any exception, including Canvas rejecting an immutable one, recycles the result
	 * and returns null. The item then keeps its loading image.
	 */
	private static Bitmap getPathBitmap(Bitmap kuang, String path){
		Bitmap bitmap = null;
		try {
			bitmap = FileOperationUtils.GetThumbnailImage(path,  MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, AppRunTime.GRIDVIEW_ITEM_IMAGE_SIZE);
			if(kuang != null && bitmap != null){
				Canvas canvas     = new Canvas(bitmap); 
				canvas.drawBitmap(kuang, 0, 0, null);
			}
		} catch (Exception e) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}		
		return bitmap;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);       
        
        switch (requestCode){
        	case EDIT_REQUEST_CODE:
        		if(resultCode == RESULT_OK){
        			Bundle extras = data.getExtras();
        			if(extras != null){
        				ImageEditInfo imgEditInfo = extras.getParcelable("editinfo");
        				if(imgEditInfo != null){
        					// mItemId is the grid position set on long press; getItem returns null
        					// for an out-of-range value.
        					ListItemView item = (ListItemView) mImageAdapter.getItem(imgEditInfo.mItemId); 
        					if(item != null){
        						item.updateImageEditInfo(imgEditInfo);
        					}			        						
        				}			        					
        			}		        						
        		}
        		break;
        }		
    }		
	
	private class ImageAdapter extends BaseAdapter
	{
		/**
		 * One entry per file, all built up front.
		 */
		private List<ListItemView> mImageViews = new ArrayList<ListItemView>();
		/**
		 * The selected items in the order they were chosen; an item's index here is its
		 * mCheckNumber.
		 */
		private List<ListItemView> mTotalChecks = new ArrayList<ListItemView>();
		/**
		 * The visible range saved at the last pause. While first equals last, the loader treats it
		 * as no range and reloads everything.
		 */
		private int 	mFirstVisiblePos = 0;
		private int 	mLastVisiblePos = 0;
		private Bitmap	mNumBitmap = null;		//照片图标的数字背景图片
		private Bitmap	mEditBitmap = null;
		private Context mContext;
		private int mCount;
		
		public ImageAdapter(Context context, int count)
		{
			mContext = context;
			mCount = count;
			InitListPrepare();
			
			mNumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_num);
			mEditBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_edit);
		}
		
		public Bitmap getNumBitmap(){
			return mNumBitmap;
		}

		public Bitmap getEditBitmap(){
			return mEditBitmap;
		}
		
		/**
		 * Items not marked editable but still holding text get a copy with its drawing reset, so
		 * their own edit info is left unchanged. All other items pass their own ImageEditInfo
		 * object.
		 */
		public ArrayList<ImageEditInfo> getSelectImages(){
			ArrayList<ImageEditInfo> result = new ArrayList<ImageEditInfo>();
			Iterator<ListItemView> itor = mTotalChecks.iterator();   
			while(itor.hasNext()){
				ListItemView cur = itor.next(); 
				if(!cur.mEditable && cur.mImageEditInfo.mTextStr != null){//抹掉之前标注
					ImageEditInfo imgEditInfo = new ImageEditInfo();
					imgEditInfo.updateImageEditInfo(cur.mImageEditInfo);
					imgEditInfo.resetDraw();
					result.add(imgEditInfo);
				}
				else {
					result.add(cur.mImageEditInfo);
				}
			}					
			return result;
		}
		
		/**
		 * Frees the images before the first and after the last visible position. Example: with 30
		 * items visible 4..15, it frees 0..3 and 16..29. Each view is cleared first so it never
		 * draws a recycled bitmap.
		 */
		public void preparePause(){
			mFirstVisiblePos = mGridview.getFirstVisiblePosition();
			mLastVisiblePos = mGridview.getLastVisiblePosition();
			for(int i=0; i<mFirstVisiblePos; i++){
				ListItemView cur = mImageViews.get(i);
				cur.mImageView.setImageBitmap(null);
				if(cur.mBitmap != null){
					cur.mBitmap.recycle();
					cur.mBitmap = null;
				}
				cur.mIsLoaded = false;
			}
			for(int i=mLastVisiblePos+1;i<mImageViews.size(); i++){
				ListItemView cur = mImageViews.get(i);
				cur.mImageView.setImageBitmap(null);
				if(cur.mBitmap != null){
					cur.mBitmap.recycle();
					cur.mBitmap = null;
				}
				cur.mIsLoaded = false;
			}
		}
		
		/**
		 * Reads the activity's mImageFiles, so that array must be set before the adapter is built.
		 * Each file gets an inflated view showing the loading placeholder.
		 */
		private void InitListPrepare(){			
			mFirstVisiblePos = 0;
			mLastVisiblePos = 0;
			if(mImageViews != null)
				mImageViews.clear();
			if(mTotalChecks  != null)
				mTotalChecks.clear();
			
			if(mImageViews.size() == 0){
				//加载conver视图
				for (int i = 0; i < mImageFiles.length; i++){
					View convertView = LayoutInflater.from(mContext).inflate(R.layout.listview, null);
					ListItemView itemView = new ListItemView();
					itemView.mView = convertView;
					itemView.mImageView = (ImageView) convertView.findViewById(R.id.item_image);
					itemView.mImageView.setImageResource(R.drawable.loading);
					itemView.mImageEditInfo.mImagePath = mImageFiles[i].getAbsolutePath();
					mImageViews.add(itemView);
				}
			}			
		}
		
		/**
		 * Toggles selection. If the item is found, it is removed and made non-editable, and every
		 * later item's number drops by one. Example: A(0), B(1), C(2); unchecking A leaves B(0)
		 * and C(1), drawn as 1 and 2. Otherwise the item is appended with number equal to the
		 * current size.
		 */
		public void checkItem(ListItemView item){
			boolean bFound = false;
    		List<ListItemView> temp = new ArrayList<ListItemView>();
    		Iterator<ListItemView> itor = mTotalChecks.iterator();
   
    		while(itor.hasNext()){										
    			ListItemView cur = itor.next(); 	
    			if(cur == item){
    				item.mIsCheck = false;
    				item.mEditable = false;//取消后就还原
    				bFound = true;
    				onCheckChange(item);//change number in gridview item
    				while(itor.hasNext()){
    					cur = itor.next();
    					temp.add(cur);
						cur.mCheckNumber--;
    					onCheckChange(cur);//change number in gridview item
    				}
    			}
    			else 
    				temp.add(cur);								   				   	    	    					
    		}
    		if(bFound){
				mTotalChecks.clear();
				mTotalChecks = temp;
			}
    		else{
    			item.mCheckNumber = mTotalChecks.size();
    			item.mIsCheck = true;
    			mTotalChecks.add(item);
    			onCheckChange(item);
    		}    					    				
    		// The title shows the selected count.
    		mTvNumberSelect.setText("" + mTotalChecks.size());
		}
		
        private void onCheckChange(ListItemView item){
        	if(item != null){
        		item.update();
        	}
        }
		
        /**
         * Ignores an index past the list. Otherwise it stores the bitmap, marks the item loaded
         * and redraws it, adding a badge if the item is selected.
         */
        public void setItem(int index, Bitmap bitmap){
        	if(index < mImageViews.size()){
        		ListItemView item = mImageViews.get(index);
        		if(item != null){
        			item.mBitmap = bitmap;
        			item.mItemId = index;
        			item.mIsLoaded = true;
        			item.update();
        		}
        	}
        }
		
		public int getCount()
		{
			return mCount;
		}

		public Object getItem(int position)
		{
			if (position < 0 || mImageViews == null || position >= mImageViews.size()) {
				return null;
			}
			return mImageViews.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * convertView is ignored; each position always returns its own prebuilt view.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (mImageViews != null && (position < mImageViews.size())) {
				return mImageViews.get(position).mView;
			}
			return convertView;
		}
	}
	
	class ListItemView {
		
		public View     mView = null;
    	public ImageView mImageView = null;
    	public Bitmap   mBitmap = null;
    	public boolean  mIsCheck = false;
    	public int      mItemId = 0;
    	public int 		mCheckNumber = 0;
    	public boolean  mIsLoaded = false;
    	public boolean  mEditable = false;		//决定是否对图片做修改编辑
    	public ImageEditInfo mImageEditInfo = new ImageEditInfo();

    	public ListItemView() {

    	}
    	
    	/**
    	 * A null text from the editor means the edits were cleared, so the info is reset and the
    	 * item is not editable. Otherwise the edits are copied in and the item is marked editable.
    	 */
    	public void updateImageEditInfo(ImageEditInfo src){
    		if(src.mTextStr == null){
    			mImageEditInfo.resetDraw();
    			mEditable = false;
			}else {
				mImageEditInfo.updateImageEditInfo(src);
				mEditable = true; 
			}
    		
    		update();//刷新界面UI
    	}
    	
    	/**
    	 * Does nothing until a thumbnail is loaded. A selected item draws onto a mutable copy, so
    	 * mBitmap stays plain and repeated updates don't stack badges. The badge shows
    	 * mCheckNumber+1, so the first pick shows 1. If bg_num is missing, a translucent circle is
    	 * drawn instead, and the edit mark falls back to red text.
    	 */
    	public void update()
        {        	
        	if(mBitmap == null || mImageView == null)
        		return;
        	
        	if(mIsCheck){
        		String text = String.format("%d", mCheckNumber+1);
        		int x = AppRunTime.CIRCLE_X;
        		int y = AppRunTime.CIRCLE_Y;
        		int r = AppRunTime.CIRCLE_R;
        		int bgColor = Color.argb(128, 0, 255, 0);
        		int fontColor = Color.argb(255, 255, 255, 255);
        		int fontSize = AppRunTime.CIRCLE_FONT_SIZE;
        		Bitmap numBmp = mImageAdapter.getNumBitmap();
        		Bitmap bitmap = mBitmap.copy(mBitmap.getConfig(), true);//防止CheckItem多次改变bitmap				
        		
        		Canvas canvas = new Canvas(bitmap);
        		Paint paint = new Paint();
        		paint.setColor(bgColor);
        		paint.setTextSize(fontSize);
        		if(numBmp != null){
        			canvas.drawBitmap(numBmp, AppRunTime.CIRCLE_DRAW_X, AppRunTime.CIRCLE_DRAW_Y, null);
        		}
        		else{
        			canvas.drawCircle(x, y, r, paint);
        		}
        		paint.setColor(fontColor);
        	
        		int len = (int) paint.measureText(text);
        		// Centers the text horizontally on x and shifts it down by half the text size.
        		canvas.drawText(text, x - len/2, y + paint.getTextSize()/2, paint);
        		if(mEditable){
        			Bitmap editBmp = mImageAdapter.getEditBitmap();
        			if(editBmp != null){
        				canvas.drawBitmap(editBmp, 0, 0, null);
        			}
        			else
        			{
        				paint.setColor(Color.RED);
        				canvas.drawText("已编辑", 70, 70, paint);
        			}
        		}
        		
        		mImageView.setImageBitmap(bitmap);
        	}		
        	else 
        		mImageView.setImageBitmap(mBitmap);        	 	
	    }//end update
	}
}//end class
