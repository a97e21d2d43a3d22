/*
 * A view that draws a background bitmap and, centred over it, a text label rendered inside an
 * optional frame image, plus a drag handle icon. updateText lays the text out in the fixed-size
 * raster mOldTextBitmap, then scales and rotates it with mMatrix into mDrawTextBitmap, which
 * onDraw centres on the frame centre held in the shared ImageEditInfo. On touch down the view
 * decides whether the finger is on the handle, which drags it to rotate and scale, or on the
 * frame, which drags to move. touch_move then updates ImageEditInfo coordinates, and touch up
 * clears both modes. initData must run before any setter or touch, since they all dereference
 * mImageEditInfo; releaseData recycles the owned bitmaps and switches drawing off.
 */
package ffcs.app.weivideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageViewCtrl extends View {

	private static final float MINP = 0.25f;
    private static final float MAXP = 0.75f;
    /**
     * Starting text size; updateText resets to it before each sizing pass, so growth never starts
     * from the previous call's size.
     */
    private static final int SMALLEST_FONT_SIZE = 10;
    
	/**
	 * Lines of the current text after layout, drawn top to bottom by updateText.
	 */
	private ArrayList<String> mTextList = null;
	
    private Bitmap  mBitmap = null;
    private Paint   mPaint = null;
    private Paint   mBitmapPaint;
    private Path mPath;
    /**
     * Last accepted touch point; touch_move measures its deltas from here.
     */
    private float mX=0, mY=0;
    /**
     * Minimum movement in pixels, on either axis, before a move event is acted on.
     */
    private static final float TOUCH_TOLERANCE = 4;
    
    private Paint mTextPaint=null;

    /**
     * Scaled and rotated copy of mOldTextBitmap, and the only text bitmap onDraw draws; replaced,
     * with the old one recycled, on every re-render.
     */
    private Bitmap mDrawTextBitmap = null;
    /**
     * Reused for each transform and reset before use, so scale and rotation never accumulate
     * across calls.
     */
    private Matrix mMatrix = null;
    /**
     * Set on touch down when the finger lands inside the frame but not on the handle; translates
     * the frame while dragging.
     */
    private boolean mMoveable = false;
    /**
     * Set on touch down when the finger lands on the handle; drag then rotates and scales, and
     * onDraw shows the hover icon.
     */
    private boolean mClickable = false;
    
    private ImageEditInfo mImageEditInfo = null;
    
    /**
     * Untransformed raster, of size IMAGE_KUANG_WIDTH by IMAGE_KUANG_HEIGHT, holding the frame and
     * the centred text lines.
     */
    private Bitmap mOldTextBitmap = null;
    
    private Bitmap mFigureBitmap = null;
    private Bitmap mFigureBitmapBig = null;
    /**
     * Half the side of the square hit box around the handle centre, also used to offset the handle
     * icons when drawing.
     */
    private int mFigureBigSize = 32;
    
    /**
     * Set by releaseData so onDraw stops touching recycled bitmaps; cleared again by initData.
     */
    private Boolean mDestroyData = false;
    
    public ImageViewCtrl(Context c) {
        super(c);
        initCtrl();
    }

    public ImageViewCtrl(Context c, AttributeSet attrs) {
        super(c, attrs);
        initCtrl();
    }

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
	@Override
    protected void onDraw(Canvas canvas) {
        // The background is filled before the early return, so a released or empty view still
        // shows grey.
        canvas.drawColor(0xFFAAAAAA);

        if(mDestroyData || mBitmap == null)
        {
        	return;
        }

        //画图片
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        
        //画文字
        if(mTextList != null && mDrawTextBitmap != null)
        {
        	int width = mDrawTextBitmap.getWidth();
        	int height = mDrawTextBitmap.getHeight();
        	// The transformed bitmap grows with rotation, so it is positioned by its own half size
        	// to keep it centred on the frame centre. For example, a 200x100 bitmap centred at
        	// (300,400) is drawn at (200,350).
        	float posx = mImageEditInfo.mKuangCenterX - (width) / 2;
        	float posy = mImageEditInfo.mKuangCenterY - (height) / 2;
            canvas.drawBitmap(mDrawTextBitmap, posx, posy, null);
        	
	        //标记
	        if(mClickable)
	        {
	        	// The hover icon is offset by twice mFigureBigSize and the normal icon by once, so
	        	// with 32 the hover icon's corner is 64 px and the normal one's 32 px up and left
	        	// of the handle centre.
	        	canvas.drawBitmap(mFigureBitmapBig, mImageEditInfo.mFigureCenterX - mFigureBigSize * 2, 
	        			mImageEditInfo.mFigureCenterY - mFigureBigSize * 2, null);
	        }
	        else
	        {
	        	canvas.drawBitmap(mFigureBitmap, mImageEditInfo.mFigureCenterX - mFigureBigSize, 
	        			mImageEditInfo.mFigureCenterY - mFigureBigSize, null);
	        }
        }        
    }
	
    /**
     * Sets up the paints, path and matrix shared by all later drawing; it needs no edit data, so
     * it can run from both constructors.
     */
    private void initCtrl() {
		
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
        
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mTextPaint = new Paint();
        // Placeholder size only; updateText always resets and resizes the text paint before
        // drawing.
        mTextPaint.setTextSize(SMALLEST_FONT_SIZE);
        mTextPaint.setARGB(255, 0, 0, 0);
        
        mMatrix = new Matrix();
    }

    /**
     * Binds the shared edit state and the background, loads both handle icons, allocates the text
     * raster and renders the current text. mOldTextBitmap must exist before updateText runs,
     * because updateText only renders when it is non-null.
     */
    public void initData(ImageEditInfo imageEditInfo, Bitmap bk){
    	
    	mImageEditInfo = imageEditInfo;
    	mBitmap = bk;
    	mDestroyData = false;
    	
        //文字
		mTextPaint.setColor(mImageEditInfo.mPaintColor);
		mFigureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_figure);
		mFigureBitmapBig = BitmapFactory.decodeResource(getResources(), R.drawable.icon_figure_hover);
		mOldTextBitmap = Bitmap.createBitmap(AppRunTime.IMAGE_KUANG_WIDTH, AppRunTime.IMAGE_KUANG_HEIGHT, Bitmap.Config.ARGB_8888);
		updateText();

		invalidate();        
    }
    
    /**
     * Recycles the icons and the text bitmaps owned by this view and nulls them. mBitmap, passed
     * in by the caller, is not recycled here.
     */
    public void releaseData(){
    	mDestroyData = true;
    	
    	if(mFigureBitmap != null)
    	{
    		mFigureBitmap.recycle();
    		mFigureBitmap = null;
    	}
    	
    	if(mFigureBitmapBig != null)
    	{
    		mFigureBitmapBig.recycle();
    		mFigureBitmapBig = null;
    	}
    	
    	if(mOldTextBitmap != null)
    	{
    		mOldTextBitmap.recycle();
    		mOldTextBitmap = null;
    	}
    	
        if(mDrawTextBitmap != null)
        {
	    	mDrawTextBitmap.recycle();
	    	mDrawTextBitmap = null;
        }        
    }
    
    public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setImageBitmap(Bitmap bk) {
		this.mBitmap = bk;
	}
    
    /**
     * The id is a drawable resource for the frame, and -1 means no frame (see updateText). The
     * start, width and height give the text box inside the raster.
     */
    public void setTextImage(int id, int drawstartx, int drawstarty, int drawwidth, int drawheight) {
    	mImageEditInfo.mKuangId = id;
    	mImageEditInfo.mDrawStartX = drawstartx;
    	mImageEditInfo.mDrawStartY = drawstarty;
    	mImageEditInfo.mDrawWidth = drawwidth;
    	mImageEditInfo.mDrawHeight = drawheight;
    	updateText();
    	invalidate();
    }
    
    public void setText(String strTxt) {
    	// An empty string is stored as null, which makes updateText return without re-rendering.
    	if(strTxt != null && strTxt.length() == 0)
    	{
    		strTxt = null;
    	}
        mImageEditInfo.mTextStr = strTxt;
    	updateText();
    	invalidate();
    }
    
    public void setTextColor(int color)
    {
        mImageEditInfo.mPaintColor = color;
        mTextPaint.setColor(color);
        updateText();
    	invalidate();
    }
    
    /**
     * Sizes the text to the draw box and lays it out into lines. It then redraws frame and lines
     * into mOldTextBitmap and rebuilds mDrawTextBitmap with the current scale and rotation. It
     * does nothing when the text is null.
     */
    private void updateText() {
    	
    	if(mImageEditInfo.mTextStr == null)
    	{
    		return;
    	}
		
		// Centre alignment makes the x passed to drawText the horizontal centre of each line.
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(SMALLEST_FONT_SIZE);
		mTextPaint.setColor(mImageEditInfo.mPaintColor);
		mTextPaint.setAntiAlias(true);

        if(mTextList != null)
        {
        	mTextList.clear();
        }
		
		// Multi-character text is grown, then shrunk, to fit the box and then wrapped. A single
		// character is just sized to the box's shorter side, e.g. a 120x80 box gives size 80.
		if (mImageEditInfo.mTextStr.length() > 1) {
			GraphicEngine.growTextSize(mImageEditInfo.mDrawWidth, mImageEditInfo.mDrawHeight, mImageEditInfo.mTextStr, mTextPaint);
			GraphicEngine.shrinkTextSize(mImageEditInfo.mDrawWidth, mImageEditInfo.mDrawHeight, mImageEditInfo.mTextStr, mTextPaint);
			mTextList = GraphicEngine.staticLayout(mImageEditInfo.mDrawWidth, mImageEditInfo.mTextStr, mTextPaint);
		} else {
			if (mImageEditInfo.mDrawWidth > mImageEditInfo.mDrawHeight) {
				mTextPaint.setTextSize(mImageEditInfo.mDrawHeight);
			} else {
				mTextPaint.setTextSize(mImageEditInfo.mDrawWidth);
			}
			mTextList = new ArrayList<String>();
			mTextList.add(mImageEditInfo.mTextStr);
		}
		
		if (mOldTextBitmap != null) {
        	// Cleared first so glyphs from the previous text do not remain in the reused raster.
        	mOldTextBitmap.eraseColor(Color.TRANSPARENT);
        	
			Canvas paintCanvas = new Canvas(mOldTextBitmap);
			
			// Adds anti-aliasing and bitmap filtering to every paint drawn on this canvas,
			// including the null paint used for the frame.
			paintCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			 
			if(mImageEditInfo.mKuangId != -1)
			{
				// The frame is decoded anew on each render and recycled right after drawing, so it
				// is never held between calls.
				Bitmap kuangBitmap = BitmapFactory.decodeResource(getResources(), mImageEditInfo.mKuangId);			
		        if (kuangBitmap != null) {
		            // 画边框
		        	paintCanvas.drawBitmap(kuangBitmap, 0, 0, null);
		        	kuangBitmap.recycle();
		        }
			}
			
			// 逐行居中画字
			float fCurStartHeight = mImageEditInfo.mDrawStartY + mTextPaint.getTextSize() + (mImageEditInfo.mDrawHeight - GraphicEngine.getFontHeight(mTextPaint) * mTextList.size()) / 2.0f;
			for (Iterator<String> itor = mTextList.iterator();itor.hasNext();) {
				String curString = itor.next();
				paintCanvas.drawText(curString, mImageEditInfo.mDrawStartX + mImageEditInfo.mDrawWidth / 2, fCurStartHeight, mTextPaint);
				// Each later line sits one font height below the previous baseline.
				fCurStartHeight += GraphicEngine.getFontHeight(mTextPaint);
			}			
			
			//画旋转图片
			mMatrix.reset();
			// Scale is applied before rotation, both about the raster's origin. createBitmap then
			// sizes the result to the transformed bounds, which is why onDraw centres by the
			// result's own size.
			mMatrix.postScale((float)mImageEditInfo.mScale, (float)mImageEditInfo.mScale);
			mMatrix.postRotate((float)mImageEditInfo.mArc);
			
	        if (mDrawTextBitmap != null)
	        {
	        	mDrawTextBitmap.recycle();
	        	mDrawTextBitmap = null;
	        }
	        
	        mDrawTextBitmap = Bitmap.createBitmap(mOldTextBitmap, 0, 0, AppRunTime.IMAGE_KUANG_WIDTH, AppRunTime.IMAGE_KUANG_HEIGHT, mMatrix, false);
		}
    }
    
    /**
     * Starts a gesture: records the point and picks the drag mode. The handle is tested first, and
     * the frame only when the handle was missed, so the handle wins where they overlap.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        
        //判断触摸点是否在figure上
        if(x >= mImageEditInfo.mFigureCenterX - mFigureBigSize && x <= mImageEditInfo.mFigureCenterX + mFigureBigSize)
        {
        	if(y >= mImageEditInfo.mFigureCenterY - mFigureBigSize && y <= mImageEditInfo.mFigureCenterY + mFigureBigSize)
            {
            	mClickable = true;
            }
            else
            {
            	mClickable = false;
            }
        }
        else
        {
        	mClickable = false;
        }

        //判断触摸点是否在矩形
        if(!mClickable)
        {
        	// The frame hit area is a square whose side is IMAGE_KUANG_WIDTH times the scale, on
        	// both axes, centred on the frame centre.
        	if(x >= mImageEditInfo.mKuangCenterX - AppRunTime.IMAGE_KUANG_WIDTH * mImageEditInfo.mScale / 2 && x <= mImageEditInfo.mKuangCenterX + AppRunTime.IMAGE_KUANG_WIDTH * mImageEditInfo.mScale / 2)
            {
            	if(y >= mImageEditInfo.mKuangCenterY - AppRunTime.IMAGE_KUANG_WIDTH * mImageEditInfo.mScale / 2 && y <= mImageEditInfo.mKuangCenterY + AppRunTime.IMAGE_KUANG_WIDTH * mImageEditInfo.mScale / 2)
            	{
            		mMoveable = true;
            	}
            	else
            	{
            		mMoveable = false;
            	}
            }
            else
            {
            	mMoveable = false;
            }
        }
    }
    
    /**
     * Computes rotation and scale from three points: A is the frame centre, B the handle's
     * reference position, C its current position. The law of cosines at A gives the angle between
     * AB and AC, and the ratio |AC|/|AB| gives the scale.
     */
    private void calculateArcAndScale(float aX, float aY, float bX, float bY, float cX, float cY)
    { 
    	double AOC,AO,AD,AO2,AD2,BD2;
    	//计算角AOC
    	AO2 = (aX-cX)*(aX-cX)+(aY-cY)*(aY-cY);
    	AO = Math.sqrt(AO2); 
    	AD2 = (aX - bX)*(aX - bX)+(aY - bY)*(aY - bY);
    	AD = Math.sqrt(AD2); 
    	BD2 = (bX - cX)*(bX - cX)+(bY - cY)*(bY - cY); 
    	double oa;
    	if ( AO*AD != 0 ) {
    		// With A (0,0), B (100,0) and C (0,100): AO=100, AD=100, BD2=20000, so
    		// oa=(10000+10000-20000)/20000=0. That gives 90 degrees, and since bX 100 > cX 0, mArc
    		// becomes 270 with scale 1.
    		oa = (AO2 + AD2 - BD2) / (2 * AO * AD);
    	}else {
    		// With a zero-length side the cosine is taken as 0, giving 90 degrees rather than a
    		// division by zero.
    		oa = 0;
    	}
    	// acos returns NaN if rounding pushes oa outside [-1,1]; touch_move checks for NaN before
    	// using the result.
    	AOC = Math.acos(oa);
    	// acos only yields 0 to 180 degrees, so the side of C relative to B picks which half of
    	// the circle is meant.
    	if (bX > cX) {
    		mImageEditInfo.mArc = 360 - AOC * 180 / 3.1415926;
    	}else {
    		mImageEditInfo.mArc = AOC * 180 / 3.1415926;
    	}
    	
    	//计算放缩比例(基于原来的对角线矩阵)
    	if(AD > 0)
    	{
    		mImageEditInfo.mScale = AO / AD;
    	}
    }
    
    /**
     * Applies a drag step once the finger has moved at least TOUCH_TOLERANCE on either axis.
     * Smaller moves leave mX and mY unchanged, so they add up until the threshold is crossed.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {

            if(mMoveable)        	
            {
            	// Moving the frame shifts its centre and both handle positions by the same delta,
            	// so the geometry that defines rotation and scale is unchanged.
            	mImageEditInfo.mKuangCenterX += x - mX;
            	mImageEditInfo.mKuangCenterY += y - mY;
            	mImageEditInfo.mOldFigureCenterX += x - mX;
            	mImageEditInfo.mOldFigureCenterY += y - mY;
            	mImageEditInfo.mFigureCenterX += x - mX;
            	mImageEditInfo.mFigureCenterY += y - mY;
            	invalidate();
            }
            if(mClickable)
            {
            	// Dragging the handle moves only its current position; rotation and scale are then
            	// derived from it against the fixed reference position.
            	mImageEditInfo.mFigureCenterX += x - mX;
            	mImageEditInfo.mFigureCenterY += y - mY;
            	
            	calculateArcAndScale(mImageEditInfo.mKuangCenterX, mImageEditInfo.mKuangCenterY, mImageEditInfo.mOldFigureCenterX, 
            			mImageEditInfo.mOldFigureCenterY, mImageEditInfo.mFigureCenterX, mImageEditInfo.mFigureCenterY);
            	if(!Double.isNaN(mImageEditInfo.mScale) && !Double.isNaN(mImageEditInfo.mArc))
            	{
	            	//画旋转图片
	            	if(mOldTextBitmap != null)
	            	{
		            	mMatrix.reset();
		    			mMatrix.postScale((float)mImageEditInfo.mScale, (float)mImageEditInfo.mScale);
		    			// Angles within 5 degrees of 0 snap to 0. The handle's x is put back on
		    			// the reference x, and its y keeps the drag.
		    			if (((float)mImageEditInfo.mArc) < 5 || ((float)mImageEditInfo.mArc) > 355){
		    				mImageEditInfo.mArc = 0;
		    				mImageEditInfo.mFigureCenterX = mImageEditInfo.mOldFigureCenterX;
		    			}
			            mMatrix.postRotate((float)mImageEditInfo.mArc);
			            
				        if (mDrawTextBitmap != null)
				        {
				        	mDrawTextBitmap.recycle();
				        	mDrawTextBitmap = null;
				        }			            
			            
			            // Always rebuilt from the untransformed raster, so repeated drags do not
			            // compound resampling.
			            mDrawTextBitmap = Bitmap.createBitmap(mOldTextBitmap, 0, 0, AppRunTime.IMAGE_KUANG_WIDTH, AppRunTime.IMAGE_KUANG_HEIGHT, mMatrix, false);
			            invalidate();
	            	}
            	}
            }
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    
    private void touch_up() {
    	mMoveable = false;
    	mClickable = false;
    }
    
	/**
	 * Always returns true so the view keeps receiving the move and up events of a gesture it
	 * started.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        return true;
    }

}
