/*
 * Lets the user put text on a photo, frame it with one of several bubble images and set its color.
 * initImageView reads the ImageEditInfo parcel stored under "editinfo" in the launching intent,
 * decodes a reduced bitmap from its image path and passes both to ImageViewCtrl. Text is written
 * in TextEditView, opened with startActivityForResult, and the returned string comes back through
 * onActivityResult to ImageViewCtrl.setText. The bubble buttons call setTextImage and the color
 * picker calls setTextColor on the same view. OK hands the ImageEditInfo back to the caller; back
 * closes without a result.
 */
package ffcs.app.weivideo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Implements the color listener so that the ColorPickerDialog built in onShowColorPicker reports
 * the chosen color to colorChanged.
 */
public class PictureEditActivity extends BaseActivity implements ColorPickerDialog.OnColorChangedListener{
	
	//文本编辑界面跳转返回
	private static final int TEXT_REQUEST_CODE = 1; // 文本编辑的请求码
	
	
	/* 返回按钮 */
	private ImageButton mBackImageBtn;
	/* 编辑文字按钮 */
	private ImageButton mEditTextBtn;
	/* 背景气泡按钮 */
	private ImageButton mEditQipaoBtn;
	/* 编辑颜色按钮 */
	private ImageButton mEditStyleBtn;
	/* 气泡选择界面 */
	private HorizontalScrollView mHorizontalScrollView;
	/* 气泡背景图片 */
	private ImageButton mBtnKuang0;
	private ImageButton mBtnKuang1;
	private ImageButton mBtnKuang2;
	private ImageButton mBtnKuang3;
	private ImageButton mBtnKuang4;
	private ImageButton mBtnKuang5;
	private ImageButton mBtnKuang6;
	/* 确定按钮 */
	private ImageButton mOkBtn;
	
	//图片编辑控制
	private ImageViewCtrl mImageView;
	/* 文件路径 */
	private String mFilePath = null;
	/* 图片编辑 参数 */
	private ImageEditInfo mImageEditInfo = null;
	/* 文件 图片*/
	private Bitmap mBitmap;
	
	
	@Override
	protected void onCreateInit(Bundle savedInstanceState) 
	{
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.pictureedit);	
		
		
		// Runs first so that mImageEditInfo is loaded before any click handler can read mTextStr.
		initImageView();
		
		
		mBackImageBtn = (ImageButton) findViewById(R.id.btnBack);	
		// Finishes without setResult, so the caller receives RESULT_CANCELED and no editinfo.
		mBackImageBtn.setOnClickListener(new android.view.View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
		
		mOkBtn = (ImageButton) findViewById(R.id.btnOk);	
		mOkBtn.setOnClickListener(new android.view.View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Returns the same ImageEditInfo object that was passed to ImageViewCtrl.initData,
				// under the key initImageView read it from.
				bundle.putParcelable("editinfo", mImageEditInfo);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				
				setResult(RESULT_OK, intent);
				PictureEditActivity.this.finish();
			}
		});
		
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
	    
		mEditTextBtn = (ImageButton) findViewById(R.setid.editTextBtn);	
		mEditTextBtn.setOnClickListener(new android.view.View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				
				try
				{
					// 打开文本编辑界面
					Intent intent = new Intent();
					// Sends the current text so the editor can show it; on the first edit this
					// value is null.
					intent.putExtra("text", mImageEditInfo.mTextStr);
					intent.setClass(PictureEditActivity.this, TextEditView.class);
					startActivityForResult(intent, TEXT_REQUEST_CODE);
				}
				catch (ActivityNotFoundException e) 
				{
					// If TextEditView cannot be started, the error is only logged and the screen
					// stays as it was.
					e.printStackTrace();
				}
			}
		});
		
		mEditQipaoBtn = (ImageButton) findViewById(R.setid.editQipaoBtn);	
		mEditQipaoBtn.setOnClickListener(new android.view.View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// The bubble and color controls check mTextStr on ImageEditInfo and show a toast
				// instead while it is null.
				if(mImageEditInfo.mTextStr == null)
				{
					Toast.makeText(PictureEditActivity.this, "请先添加文字", Toast.LENGTH_SHORT).show();
					
				}else if(mHorizontalScrollView.getVisibility() != View.VISIBLE)
				{
					mHorizontalScrollView.setVisibility(View.VISIBLE);
					
				}else
				{
					mHorizontalScrollView.setVisibility(View.GONE);
				}
			}
		});
		
		mEditStyleBtn = (ImageButton) findViewById(R.setid.editStyleBtn);	
		mEditStyleBtn.setOnClickListener(new android.view.View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				if(mImageEditInfo.mTextStr == null)
				{
					Toast.makeText(PictureEditActivity.this, "请先添加文字", Toast.LENGTH_SHORT).show();
					
				}else 
				{
					onShowColorPicker();
				}
			}
		}); 
		
		
		initKuangButton();
	}
	
	@Override
	protected void onDestroy()
	{
		if(mImageView != null)
		{
			// Releases the view's data before the bitmap it was given in initData is recycled
			// below.
			mImageView.releaseData();
		}
		
		if(mBitmap != null)
		{
			mBitmap.recycle();
			// Cleared so the bitmap cannot be recycled a second time.
			mBitmap = null;
		}
		
		super.onDestroy();
	}
	
	private void initKuangButton()
	{
		mBtnKuang0 = (ImageButton) findViewById(R.id.btnKuang0);	
		mBtnKuang0.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{	
					// Unlike the other six buttons, this one passes -1 instead of a drawable id,
					// with a rectangle from 0,0 to IMAGE_KUANG_WIDTH, IMAGE_KUANG_HEIGHT.
					mImageView.setTextImage(-1, 0, 0, AppRunTime.IMAGE_KUANG_WIDTH, AppRunTime.IMAGE_KUANG_HEIGHT);
				}
			}
		});
		
		mBtnKuang1 = (ImageButton) findViewById(R.id.btnKuang1);	
		mBtnKuang1.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{	
					// Each bubble button passes its drawable plus four AppRunTime constants,
					// LEFT_X, LEFT_Y, RIGHT_X and RIGHT_Y, for that bubble.
					mImageView.setTextImage(R.drawable.kuang1,AppRunTime.KUANG_ONE_LEFT_X, AppRunTime.KUANG_ONE_LEFT_Y, AppRunTime.KUANG_ONE_RIGHT_X, AppRunTime.KUANG_ONE_RIGHT_Y);
				}
			}
		});
		
		mBtnKuang2 = (ImageButton) findViewById(R.id.btnKuang2);	
		mBtnKuang2.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{
					mImageView.setTextImage(R.drawable.kuang2,AppRunTime.KUANG_TWO_LEFT_X, AppRunTime.KUANG_TWO_LEFT_Y, AppRunTime.KUANG_TWO_RIGHT_X, AppRunTime.KUANG_TWO_RIGHT_Y);
				}
			}
		});
		
		mBtnKuang3 = (ImageButton) findViewById(R.id.btnKuang3);	
		mBtnKuang3.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{
					mImageView.setTextImage(R.drawable.kuang3,AppRunTime.KUANG_THREE_LEFT_X, AppRunTime.KUANG_THREE_LEFT_Y, AppRunTime.KUANG_THREE_RIGHT_X, AppRunTime.KUANG_THREE_RIGHT_Y);
				}
			}
		});
		
		mBtnKuang4 = (ImageButton) findViewById(R.id.btnKuang4);	
		mBtnKuang4.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{
					mImageView.setTextImage(R.drawable.kuang4,AppRunTime.KUANG_FOUR_LEFT_X, AppRunTime.KUANG_FOUR_LEFT_Y, AppRunTime.KUANG_FOUR_RIGHT_X, AppRunTime.KUANG_FOUR_RIGHT_Y);
				}
			}
		});
		
		mBtnKuang5 = (ImageButton) findViewById(R.id.btnKuang5);	
		mBtnKuang5.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{
					mImageView.setTextImage(R.drawable.kuang5,AppRunTime.KUANG_FIVE_LEFT_X, AppRunTime.KUANG_FIVE_LEFT_Y, AppRunTime.KUANG_FIVE_RIGHT_X, AppRunTime.KUANG_FIVE_RIGHT_Y);
				}
			}
		});
		
		mBtnKuang6 = (ImageButton) findViewById(R.id.btnKuang6);	
		mBtnKuang6.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mImageView != null)
				{
					mImageView.setTextImage(R.drawable.kuang6,AppRunTime.KUANG_SIX_LEFT_X, AppRunTime.KUANG_SIX_LEFT_Y, AppRunTime.KUANG_SIX_RIGHT_X, AppRunTime.KUANG_SIX_RIGHT_Y);
				}
			}
		});
	}
	
	private void initImageView()
	{
		mImageView = (ImageViewCtrl) findViewById(R.id.imageViewShow);
		
		// Requires the starting intent to carry extras; the key must match the one written by the
		// OK handler.
		mImageEditInfo = this.getIntent().getExtras().getParcelable("editinfo");

		// If the view or the parcel is missing, no bitmap is decoded and initData is never called,
		// but the buttons still respond.
		if(mImageView != null && mImageEditInfo != null)
		{
			mFilePath = mImageEditInfo.mImagePath;
			
			// GraphicEngine's 480 by 320 image limits and the PHOTO_BIG size together set the decoded
			// size, which keeps large photos from being loaded at full resolution.
			mBitmap = FileOperationUtils.GetThumbnailImage(mFilePath, GraphicEngine.IMAGE_WIDTH, GraphicEngine.IMAGE_HEIGHT, 
					AppRunTime.PHOTO_BIG_WIDTH, AppRunTime.PHOTO_BIG_HEIGHT);
			
			// When GetThumbnailImage returns null, initData is skipped and the view is left
			// without an image.
			if(mBitmap != null && mImageView != null)
			{
				mImageView.initData(mImageEditInfo, mBitmap);
			}
		}
	}
	
	public void onShowColorPicker()
	{
		// The dialog starts at blue, and this activity is passed as the listener, so each pick
		// arrives in colorChanged.
		ColorPickerDialog dlg = new ColorPickerDialog(this, this, Color.BLUE);
		dlg.show();
	}
	
	@Override
	public void colorChanged(int color) 
	{	
		if(mImageView != null)
		{
			mImageView.setTextColor(color);
		}
	}
	
	private void onTextChange(String text)
	{
		if(mImageView != null)
		{
			// The text may be null if the editor's reply had no "text" entry.
			mImageView.setText(text);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case TEXT_REQUEST_CODE:
				// Only an OK reply with extras changes the text; a cancelled edit leaves the
				// current text in place.
				if (resultCode == RESULT_OK) 
				{
					Bundle extras = data.getExtras();
					if (extras != null) 
					{
						String text = extras.getString("text");
						onTextChange(text);
					}
				}
				break;
		default:
			break;
		}
	}
}
