/*
 * An activity that lists files whose names contain ".mp3", found by a background scan of /sdcard
 * limited to a fixed folder depth. The scanning thread posts each match to a Handler on the main
 * looper, which adds a row to the adapter, so rows appear while the scan runs. Tapping a row
 * returns that file's absolute path as the "path" extra with RESULT_OK and finishes the activity.
 */
package ffcs.app.weivideo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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

public class MusicListView extends ListActivity {
	private static final int         MAX_IMAGE_WIDTH = 160;
	private static final int         MAX_IMAGE_HEIGHT = 160;
	private static final int         IMAGE_SIZE = 80;
	private ItemsAdapter             mItemsAdapter;
	private ImageButton              mBackImageBtn;
	/**
	 * Root directory of the scan.
	 */
	private String                   mRoot = "/sdcard";
	private static final String 	TAG = "MusicListView";
	/**
	 * Depth limit. Entries directly under the root are level 1, and directories at level 2 are
	 * listed but not entered: files in /sdcard/a/b are checked, anything deeper is not.
	 */
	private static final int FOLDER_LEVEL = 2;
	private Handler               mThreadHandler = null;
	private Thread               mThread = null;
    /**
     * Only the first entry is used by insertIsMusicFile.
     */
    public static final String[] EXTENSIONS = { ".mp3"};
	
	class ArrayItem {
		public File file;
		public int level;
	}
	
	/**
	 * Builds the whole row view for one file up front. Each row keeps its own View, which getView
	 * returns as is, ignoring convertView.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView size;
		public TextView path;
		public ImageView icon;
		public View mView;
		public File mFile;
		
		public ViewHolder(Context context, File file) {
			mFile = file;
			mView = LayoutInflater.from(context).inflate(R.layout.img_folder_explorer_row, null);
			title = (TextView) mView.findViewById(R.id.textview_rowTitle);
			size = (TextView) mView.findViewById(R.id.textview_rowNumber);
			path = (TextView) mView.findViewById(R.id.textview_rowPath);
			icon = (ImageView) mView.findViewById(R.id.imageview_rowIcon);
			mView.setTag(mView);
			title.setText(file.getName());
			path.setText(file.getAbsolutePath());
			// Shows the raw length in bytes.
			size.setText(file.length() + "");
		}

	}	
	
	private class ItemsAdapter extends BaseAdapter {
		private Context mContext;
		
		public List<ViewHolder> mItemsViews = null;
		
		public ItemsAdapter(Context context) {
			mContext = context;
			mItemsViews = new ArrayList<ViewHolder>();
		}
		
		/**
		 * Must run on the main thread because it changes adapter data and notifies the list; the
		 * handler's case 1 provides that.
		 */
		private void AddItem(File file) {
			
			ViewHolder view = new ViewHolder(MusicListView.this, file);
			mItemsViews.add(view);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mItemsViews.size();
		}

		public Object getItem(int position) {
			if (position < 0 || mItemsViews == null || position >= mItemsViews.size()) {
	            return null;
	        }

			return mItemsViews.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Out-of-range positions return convertView unchanged, which may be null.
			if (mItemsViews == null || position >= mItemsViews.size()) {
	            return convertView;
	        }
			
			return mItemsViews.get(position).mView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window flags and the no-title feature are set before setContentView, which
		// requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseActivity.insertActivity(this);
		
		setContentView(R.layout.musiclistview);
		
		mBackImageBtn = (ImageButton)findViewById(R.id.btnBack);
		mBackImageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			} 
			
		});
		
		mItemsAdapter = new ItemsAdapter(this);
		setListAdapter(mItemsAdapter);
        // Bound to the main looper, so messages from the scanning thread are handled on the UI
        // thread. Message 1 carries a matched File.
        mThreadHandler = new Handler(Looper.getMainLooper()) {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		switch (msg.what) {
        		case 0:
        			mThread.start();
        			break;
        		case 1:
        			File file = (File)msg.obj;
        			if (mItemsAdapter != null && file != null) {
        				mItemsAdapter.AddItem(file);
        			}
        			break;
        		}
        	}
        };
        
        // The directory walk runs off the UI thread; results reach the list only through
        // mThreadHandler.
        mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				getDirectory(mRoot);
			}
		});
        mThread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
    private void getSubDirectory(File file, int level) {
    	
    	try {
	    	// Hidden entries (name starting with '.') and anything past FOLDER_LEVEL are skipped.
	    	// An empty name would throw at charAt and land in the catch.
	    	if (level > FOLDER_LEVEL || file.getName().charAt(0) == '.') {
	    		return;
	    	}
	    	
	    	// listFiles returns null for an unreadable directory. The loop then throws and the
	    	// catch ends the walk of that directory only.
	    	File[] files = file.listFiles();
	    	
	    	for (int i = 0; i < files.length; i++) {
	    		if (level < FOLDER_LEVEL && files[i].isDirectory()) {
	    			getSubDirectory(files[i], level + 1);
	    		} else {
	    			insertIsMusicFile(files[i]);
	    		}
	    	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Matches on "contains", not on the ending, so "song.mp3.bak" is listed too.
     */
    private void insertIsMusicFile(File file) {
    	String fileName = file.getName();
		if (fileName.contains(EXTENSIONS[0])) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = file;
			mThreadHandler.sendMessage(msg);
			try {
				// After each match the scan pauses 10 ms before continuing.
				Thread.sleep(10);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Top-level walk: plain files in the root are checked directly and each directory is entered
     * at level 1. A failure here stops the whole scan.
     */
    private void getDirectory(String filePath) {
    	try {
    		File f = new File(filePath);     
    		File[] temp = f.listFiles();
    		for (int i = 0; i < temp.length; i++) {
    			File file = temp[i];
    			if (file != null) {
    				if (file.isDirectory()) {
    					getSubDirectory(file, 1);
    				} else {
    					// 插入文件
    					insertIsMusicFile(file);
    				}
    			}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// The position indexes mItemsViews directly, the same list getView serves rows from.
    	File file = mItemsAdapter.mItemsViews.get(position).mFile;
    	selectOk(file.getAbsolutePath());
    }
    
    /**
     * Returns the chosen path to the calling activity under the "path" key and closes this one.
     */
    private void selectOk(String path) {
    	Bundle bundle = new Bundle();
    	bundle.putString("path", path);
    	Intent intent = new Intent();
    	intent.putExtras(bundle);
    	setResult(RESULT_OK, intent);
    	finish();
    }

	
}
