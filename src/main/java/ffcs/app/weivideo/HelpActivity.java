/*
 * Shows a fixed sequence of drawable help pages in an ImageSwitcher and moves between them with
 * horizontal swipes, with a home button that finishes the activity. onCreateInit sets the layout,
 * initView builds the switcher and shows page index, then bindEvent attaches the touch handler
 * that changes index and the page label.
 */
package ffcs.app.weivideo;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class HelpActivity extends BaseActivity implements ViewSwitcher.ViewFactory{

	private static final Integer[] IMAGE_LIST = {
		R.drawable.img_help1,R.drawable.img_help2, R.drawable.img_help3, R.drawable.img_help4,R.drawable.img_help5
		};
	/**
	 * Minimum horizontal travel in pixels before a swipe turns the page.
	 */
	private static int DELTA_X = 50;
	private static int LENGTH = IMAGE_LIST.length;
	
	private LinearLayout mContainer;
	private View mView = null;
	private ImageSwitcher mImageSwitcher = null;
	private TextView mTvPictureNumber = null;
	private ImageButton mBtnHome;
	
	/**
	 * Touch x positions at finger down and finger up; their difference decides the swipe
	 * direction.
	 */
	private float m_xdown = 0;
	private float m_xup = 0;
	int index = 0;	//第一幅图片
	@Override
	protected void onCreateInit(Bundle savedInstanceState) {
		
		setContentView(R.layout.help);
		
		mBtnHome = (ImageButton) findViewById(R.id.btnhome);
		mBtnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// initView has to run first because bindEvent attaches its listener to mImageSwitcher.
		initView();
		bindEvent();
	}

	private void initView(){
		mContainer=(LinearLayout)findViewById(R.helpid.maincontainer);
		mView=getLayoutInflater().inflate(R.layout.imageswitchcontainer, null);
		mContainer.addView(mView);
		
		mImageSwitcher = (ImageSwitcher)mView.findViewById(R.id.switcher);
		// setFactory has to come before setImageResource, since the switcher builds its ImageViews
		// through makeView.
		mImageSwitcher.setFactory(this);
		mTvPictureNumber = (TextView)findViewById(R.id.textviewPictureNumber);
		mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		mImageSwitcher.setImageResource(IMAGE_LIST[index]);
	}
	
	private void bindEvent(){
		
		//响应用户手势，实现左右滑动图片：
		mImageSwitcher.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					m_xdown = event.getX();
					break;
				// Example: down at 300 and up at 220 gives -80, a left swipe to the next page; a
				// move of 30 either way changes nothing.
				case MotionEvent.ACTION_UP:
					m_xup = event.getX();
				    float movelength = m_xup-m_xdown;
				    //当手指向左滑动的距离超过DELTA_X像素时，切换到下一张图片；
				    //向右滑动的距离超过DELTA_X像素时，切换到上一张图片。
				    if(movelength <= -DELTA_X)
				    {
				    	Log.i("TAG", ">50 Length :" + movelength);
				    	// On the last page a further left swipe is ignored, and the first page
				    	// likewise ignores a right swipe, so index stays within IMAGE_LIST.
				    	if(index<LENGTH-1)
				    	{
					        index++;
					        String str = String.format("%d/%d", index + 1, LENGTH);
					        mTvPictureNumber.setText(str);
				    		mImageSwitcher.setImageResource(IMAGE_LIST[index]);
				    	}
				    	break;
				    }
				    else if(movelength>=DELTA_X)
					 {
					    Log.i("TAG", "<0 Length :" + movelength);
				    	if(index>=1)
				    	{
				    		index--;
				    		String str = String.format("%d/%d", index + 1, LENGTH);
					        mTvPictureNumber.setText(str);
				    		mImageSwitcher.setImageResource(IMAGE_LIST[index]);
				    	}
				    }
				}
				// Returning true claims the gesture, so ACTION_UP is delivered to this listener
				// after ACTION_DOWN.
				return true;
			}
			
		});
		
	}
	private ImageView mImageView;
	@Override
	public View makeView() {
		
		// Called by the switcher once for each of its views; mImageView keeps only the last one
		// made.
		mImageView =  new ImageView(this);
		return mImageView;
	}
}
