/*
 * Lists the folders under /sdcard that contain images, and opens the tapped folder in
 * PhotoGridView. onCreate sets up the list adapter and a main-looper Handler, then starts a
 * background thread that walks the top-level directories and their direct subfolders. Each folder
 * that has a matching file is posted to the Handler, which adds a row on the UI thread. Each row
 * builds its own view and thumbnail when it is created. A click looks up the row's folder path by
 * position.
 */
package ffcs.app.weivideo;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 浏览照片文件夹
 */
public class PhotoFolderExplorer extends ListActivity
{
	private static final String TAG = "PhotoFolderExplorer";
	public static final String[] EXTENSIONS = new String[] { ".jpg", ".png" };
	/**
	 * Depth limit: top-level folders are level 1, so only they and their direct subfolders are
	 * scanned; at level 2, subfolders are name-checked like files instead of entered.
	 */
	private static final int FOLDER_LEVEL = 2;	//图片文件的文件夹嵌套级数
	private static final int MAX_IMAGE_WIDTH = 160;
	private static final int MAX_IMAGE_HEIGHT = 160;

	private String		  mRoot = "/sdcard";
	private ImageAdapter	mImageAdapter;
	
	private ImageButton mBackImageBtn;//返回标题栏按钮


	class ArrayItem
	{
		public File file;
		public int level;
	}
	
    /**
     * Bound to the main looper, so the adapter is only changed on the UI thread, even though
     * messages come from the scan thread.
     */
    private Handler		mThreadHandler = null;		//生成图像控件显示线程的消息反馈
    private Thread		mThread = null;			//生成图像控件线程

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//启动全屏显示功能
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//隐藏应用程序标题栏，该语句必须在setContentView()之前执行
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//添加新创建的Activity到集合中
		BaseActivity.insertActivity(this);
		
		setContentView(R.layout.photofolderview);
		
		//获取标题栏按钮的对象
		mBackImageBtn = (ImageButton) this.findViewById(R.id.btnBack);
		//设置返回操作响应函数
		mBackImageBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PhotoFolderExplorer.this.finish();
				}
			});

		mImageAdapter = new ImageAdapter(this);
		setListAdapter(mImageAdapter);
		
		mThreadHandler = new Handler(Looper.getMainLooper()){

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what){
				case 0:		//启动线程
					mThread.start();
					break;
				case 1:		//添加图片文件夹数据项
					File file = (File) msg.obj;
					if(mImageAdapter != null && file != null){
						mImageAdapter.AddItem(file);
						
					}
					break;
				}
			}			
		};

		// The directory walk runs off the UI thread; building each row still happens on the UI
		// thread when its message arrives.
		mThread = new Thread(new Runnable(){
			public void run()
			{
				getDirectory(mRoot);
			}
		});
		mThread.start();
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}


	/**
	 * Recursive scan. It stops past FOLDER_LEVEL and skips names starting with '.'. An empty name
	 * or a null listFiles result throws, and the catch ends only this folder. A folder is posted
	 * at most once, on its first match, but the loop keeps recursing into its other subfolders.
	 */
	private void getSubDirectory(File dir, int level) 
	{
		try
		{
			if (level > FOLDER_LEVEL) {
				return;
			}

			String dirName = dir.getName();
			if (dirName.charAt(0) == '.') {
				return;
			}
			
			File[] temp = dir.listFiles();
			boolean bImageFolder = false;
			for (int i = 0; i < temp.length; i++){
				File file = temp[i];
				if (level < FOLDER_LEVEL && file.isDirectory()) {
					getSubDirectory(file, level + 1);
				}
				else {
					if(!bImageFolder){
						String filename = file.getName();
						// Uses a substring test, so a name like a.jpg.txt also counts, and .bmp is
						// accepted here though EXTENSIONS lists only .jpg and .png.
						if(filename.contains(".jpg") || filename.contains(".bmp") || filename.contains(".png")){
							bImageFolder = true;
							
							//发送消息通知图片文件夹
							Message msg = new Message();
							msg.what = 1;
							// The Handler reads only obj; arg1 holds the entry's index in the
							// listing.
							msg.arg1 = i;
							msg.obj = dir;
							
							mThreadHandler.sendMessage(msg);
							try {							
							    // Pauses 10 ms after each posted folder; an interruption is only
							    // logged.
							    Thread.sleep(10);
						    } catch (Exception e) {
							     e.printStackTrace(); 
						    }
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only directories directly under root are scanned, so images lying in root itself are not
	 * listed. A directory named exactly "weivideo" (case-sensitive) is skipped. If root can't be
	 * listed, listFiles gives null and the loop's NPE is caught, leaving the list empty.
	 */
	private void getDirectory(String root)
	{
		try
		{
			File f = new File(root);
			File[] temp = f.listFiles();
			
			for (int i = 0; i < temp.length; i++)
			{
				File file = temp[i];
				if (file != null && file.isDirectory()) {
					String dirName = file.getName();
					if(dirName.compareTo("weivideo") != 0)
						getSubDirectory(file, 1);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Positions match mImageViews order, because getView returns each row's own prebuilt view.
		ViewHolder viewHolder = mImageAdapter.mImageViews.get(position);
		File file = viewHolder.mFile;

		selectOk(file.getAbsolutePath());
	}

	/**
	 * Sends the folder's absolute path as the "filePath" extra, which PhotoGridView reads.
	 */
	private void selectOk(String path)
	{
		try {
			Intent intent = new Intent();
			intent.setClass(this, PhotoGridView.class);
			intent.putExtra("filePath", path);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		public List<ViewHolder> mImageViews = null;
		
		public ImageAdapter(Context context)
		{
			mContext = context;
			mImageViews = new ArrayList<ViewHolder>();
		}
		
		/**
		 * Must run on the UI thread, since the ViewHolder constructor inflates the row and decodes
		 * its thumbnail right away.
		 */
		private void AddItem(File file)
		{
			ViewHolder view = new ViewHolder(mContext, file);
			mImageViews.add(view);
			
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return mImageViews.size();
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
		 * convertView is ignored; every row keeps its own view for the life of the adapter, so
		 * nothing is recycled.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (mImageViews != null && (position < mImageViews.size())) {
				ViewHolder view = mImageViews.get(position);
				return view.mView;
			}
			return convertView;
		}
	}

	
	private class ViewHolder
	{
		public File     mFile;
		public View     mView;
		public TextView title;
		public TextView number;
		public TextView path;
		public ImageView icon;

		/**
		 * The count text is set only when the folder has at least one filtered image. With zero
		 * images, the layout's default text and icon stay in place.
		 */
		public ViewHolder(Context context, File file)
		{
			mFile = file;
			mView = LayoutInflater.from(context).inflate(R.layout.img_folder_explorer_row, null);
			title = (TextView)mView.findViewById(R.id.textview_rowTitle);
			number = (TextView)mView.findViewById(R.id.textview_rowNumber);
			path = (TextView)mView.findViewById(R.id.textview_rowPath);
			icon = (ImageView)mView.findViewById(R.id.imageview_rowIcon);
			mView.setTag(mView);

			title.setText(file.getName());
			path.setText(file.getAbsolutePath());
			ImageFileFilter imageFileFilter = new ImageFileFilter();
			Bitmap bitmapOrg = null;
			if(file.isDirectory()){
				File[] imageFiles = file.listFiles(imageFileFilter);
				if (imageFiles.length > 0) {
					number.setText(imageFiles.length + "");
					String imagePath = imageFiles[0].getAbsolutePath();
					// The thumbnail comes from the first entry that listFiles returns, and that
					// order is not sorted.
					bitmapOrg = FileOperationUtils.GetThumbnailImage(imagePath,  MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, AppRunTime.LISTVIEW_ITEM_IMAGE_SIZE);
				}
			}

			if (bitmapOrg != null) {
				icon.setImageBitmap(bitmapOrg);
			}					
		}
	}
}
