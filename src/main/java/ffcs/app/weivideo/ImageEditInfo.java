/*
 * Holds one item's edit settings as public mutable fields: id, image path, paint color and text,
 * mKuangId with its center, a drawing rectangle, a figure center with an earlier copy, mScale and
 * mArc. writeToParcel and the private Parcel constructor must handle the fields in the same order
 * and types, or every later value shifts on the receiving side. resetDraw puts the drawing fields
 * back to fixed numbers, and updateImageEditInfo copies every field from another instance.
 */
package ffcs.app.weivideo;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

    public class ImageEditInfo implements Parcelable {
	    
		public ImageEditInfo() {

		}
		
		/**
		 * 0 because no field holds a file descriptor.
		 */
		public int describeContents() {
			
			return 0;
		}
		
		public void writeToParcel(Parcel dest, int flags) {
			
			dest.writeInt(mItemId);
			dest.writeString(mImagePath);
			dest.writeInt(mPaintColor);

			dest.writeString(mTextStr);

			dest.writeInt(mKuangId);			
			dest.writeFloat(mKuangCenterX);
			dest.writeFloat(mKuangCenterY);
			
			dest.writeInt(mDrawStartX);
			dest.writeInt(mDrawStartY);
			
			dest.writeInt(mDrawWidth);
			dest.writeInt(mDrawHeight);
			
			dest.writeFloat(mFigureCenterX);
			dest.writeFloat(mFigureCenterY);
	
			dest.writeFloat(mOldFigureCenterX);
			dest.writeFloat(mOldFigureCenterY);
			
			dest.writeDouble(mScale);
			dest.writeDouble(mArc);
		}
		
		public static final Parcelable.Creator<ImageEditInfo> CREATOR = new Parcelable.Creator<ImageEditInfo>() {
			
			@Override
			public ImageEditInfo createFromParcel(Parcel in) {
				return new ImageEditInfo(in);
			}
	
			@Override
			public ImageEditInfo[] newArray(int size) {
				
				return new ImageEditInfo[size];
			}
		};
		
		/**
		 * Private, so a Parcel is turned back into an instance only through CREATOR.
		 */
		private ImageEditInfo(Parcel in) {

			mItemId = in.readInt();
			mImagePath = in.readString();
			mPaintColor = in.readInt();
			
			mTextStr = in.readString(); 
			 
			mKuangId = in.readInt();		
			
			mKuangCenterX = in.readFloat();
			mKuangCenterY = in.readFloat();
			
			mDrawStartX = in.readInt();
			mDrawStartY = in.readInt();
	
			mDrawWidth = in.readInt();
			mDrawHeight = in.readInt();
			
			mFigureCenterX = in.readFloat();
			mFigureCenterY = in.readFloat();
		
			mOldFigureCenterX = in.readFloat();
			mOldFigureCenterY = in.readFloat();
			
			mScale = in.readDouble();
			mArc = in.readDouble();
		}

		/**
		 * Leaves mItemId and mImagePath unchanged and sets the rest to fixed numbers, which equal
		 * the field initializers only when the AppRunTime sizes produce them; the old figure
		 * center is set equal to the new one.
		 */
		public void resetDraw() {

			mPaintColor = Color.BLACK;
			mTextStr = null;
			mKuangId = -1;			
			mKuangCenterX = 80;
			mKuangCenterY = 180;
			
			mDrawStartX = 10;
			mDrawStartY = 10;
	
			mDrawWidth = 140;
			mDrawHeight = 140;
			
			mFigureCenterX = 80;
			mFigureCenterY = 50;
		
			mOldFigureCenterX = mFigureCenterX;
			mOldFigureCenterY = mFigureCenterY;
			
			mScale = 1.0f;
			mArc = 0;
		}

		/**
		 * Copies every field, Strings by reference; editInfo must not be null.
		 */
		public void updateImageEditInfo(ImageEditInfo editInfo) {

			mItemId = editInfo.mItemId;
			mImagePath = editInfo.mImagePath;
			mPaintColor = editInfo.mPaintColor;
			
			mTextStr = editInfo.mTextStr; 
			 
			mKuangId = editInfo.mKuangId;		
			
			mKuangCenterX = editInfo.mKuangCenterX;
			mKuangCenterY = editInfo.mKuangCenterY;
			
			mDrawStartX = editInfo.mDrawStartX;
			mDrawStartY = editInfo.mDrawStartY;
	
			mDrawWidth = editInfo.mDrawWidth;
			mDrawHeight = editInfo.mDrawHeight;
			
			mFigureCenterX = editInfo.mFigureCenterX;
			mFigureCenterY = editInfo.mFigureCenterY;
		
			mOldFigureCenterX = editInfo.mOldFigureCenterX;
			mOldFigureCenterY = editInfo.mOldFigureCenterY;
			
			mScale = editInfo.mScale;
			mArc = editInfo.mArc;
		}
		
		public int mItemId;
		public String mImagePath = null;
		public int mPaintColor = Color.BLACK;

		public String mTextStr = null;
		public int mKuangId = -1;
		
	    public float mKuangCenterX = AppRunTime.IMAGE_KUANG_WIDTH/2+0;
	    public float mKuangCenterY = AppRunTime.IMAGE_KUANG_HEIGHT/2+100;
		
	    public int mDrawStartX = 10;
	    public int mDrawStartY = 10;

	    /**
	     * Field initializers run in declaration order, so mDrawStartX and mDrawStartY are already
	     * 10 here; a frame width of 160 gives mDrawWidth 140.
	     */
	    public int mDrawWidth = AppRunTime.IMAGE_KUANG_WIDTH - 2*mDrawStartX;
	    public int mDrawHeight = AppRunTime.IMAGE_KUANG_HEIGHT - 2*mDrawStartY;
		
	    public float mFigureCenterX = AppRunTime.IMAGE_KUANG_WIDTH/2;
		public float mFigureCenterY = 50;
	
		/**
		 * Starts equal to the figure center initialized just above.
		 */
		public float mOldFigureCenterX = mFigureCenterX;
		public float mOldFigureCenterY = mFigureCenterY;
		
		public double mScale = 1.0f;
		public double mArc = 0;

	}
