/*
 * Holds process-wide drawing sizes and coordinates as mutable static fields, with defaults for a
 * 480-pixel-wide screen. init reads the default display's width and, only for a width of 320,
 * overwrites them with a smaller set. Code that reads the fields before init runs, or on any other
 * width, sees the defaults.
 */
package ffcs.app.weivideo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 应用运行时
 */
public class AppRunTime {
	private static int mWidth = 0;
	private static int mHeight = 0;
	public static int GRIDVIEW_ITEM_IMAGE_SIZE = 140;
	public static int LISTVIEW_ITEM_IMAGE_SIZE = 80;
	public static int PHOTO_BIG_WIDTH = 480;
	public static int PHOTO_BIG_HEIGHT = 320;
	public static int PHOTO_SMALL_WIDTH = 240;
	public static int PHOTO_SMALL_HEIGHT = 160;
	public static int KUANG_ONE_LEFT_X = 23;
	public static int KUANG_ONE_LEFT_Y = 38;
	public static int KUANG_ONE_RIGHT_X = 130;
	public static int KUANG_ONE_RIGHT_Y = 80;

	public static int KUANG_TWO_LEFT_X = 17;
	public static int KUANG_TWO_LEFT_Y = 36;
	public static int KUANG_TWO_RIGHT_X = 146;
	public static int KUANG_TWO_RIGHT_Y = 82;

	public static int KUANG_THREE_LEFT_X = 36;
	public static int KUANG_THREE_LEFT_Y = 25;
	public static int KUANG_THREE_RIGHT_X = 109;
	public static int KUANG_THREE_RIGHT_Y = 75;

	public static int KUANG_FOUR_LEFT_X = 50;
	public static int KUANG_FOUR_LEFT_Y = 58;
	public static int KUANG_FOUR_RIGHT_X = 72;
	public static int KUANG_FOUR_RIGHT_Y = 78;

	public static int KUANG_FIVE_LEFT_X = 30;
	public static int KUANG_FIVE_LEFT_Y = 41;
	public static int KUANG_FIVE_RIGHT_X = 121;
	public static int KUANG_FIVE_RIGHT_Y = 79;

	public static int KUANG_SIX_LEFT_X = 29;
	public static int KUANG_SIX_LEFT_Y = 41;
	public static int KUANG_SIX_RIGHT_X = 122;
	public static int KUANG_SIX_RIGHT_Y = 83;

	public static int CIRCLE_X = 109;
	public static int CIRCLE_Y = 112;
	public static int CIRCLE_R = 24;
	public static int CIRCLE_FONT_SIZE = 24;

	public static int CIRCLE_DRAW_X = 85;
	public static int CIRCLE_DRAW_Y = 88;

	public static int IMAGE_KUANG_WIDTH = 180;
	public static int IMAGE_KUANG_HEIGHT = 180;

	public static int FIGURE_CENTER_Y = 50;
	public final static String PREF_NAME = "weivideoseting";

	/** 高速网络的界限 */
	public final static int HIGHSPEED_LIMIT = 25;
	/** 中速网络的界限 */
	public final static int MIDSPEED_LIMIT = 100;
	/** 低速网络的界限 */
	public final static int LOWSPEED_LIMIT = 200;

	/**
	 * Must run before the fields are read for the 320 set to take effect. Values are never reset,
	 * so once the 320 set is applied, a later call on another width leaves it in place. Examples:
	 * width 480 keeps the defaults; width 320 sets GRIDVIEW_ITEM_IMAGE_SIZE to 94 and CIRCLE_R to
	 * 16; width 720 matches neither test and keeps every default.
	 */
	public static void init(Context cxt) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) cxt
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// The 480 check only short-circuits; the inner test is what selects the alternative set.
		if (dm != null && dm.widthPixels != 480) {
			if (dm.widthPixels == 320) {
				GRIDVIEW_ITEM_IMAGE_SIZE = 94;
				LISTVIEW_ITEM_IMAGE_SIZE = 60;

				PHOTO_BIG_WIDTH = 320;
				PHOTO_BIG_HEIGHT = 213;
				// The small photo size is assigned the same 240 by 160 as the defaults, so it does
				// not change on 320-wide screens.
				PHOTO_SMALL_WIDTH = 240;
				PHOTO_SMALL_HEIGHT = 160;
				KUANG_ONE_LEFT_X = 19;
				KUANG_ONE_LEFT_Y = 29;
				KUANG_ONE_RIGHT_X = 92;
				KUANG_ONE_RIGHT_Y = 55;

				KUANG_TWO_LEFT_X = 12;
				KUANG_TWO_LEFT_Y = 21;
				KUANG_TWO_RIGHT_X = 107;
				KUANG_TWO_RIGHT_Y = 66;

				KUANG_THREE_LEFT_X = 19;
				KUANG_THREE_LEFT_Y = 19;
				KUANG_THREE_RIGHT_X = 89;
				KUANG_THREE_RIGHT_Y = 48;

				KUANG_FOUR_LEFT_X = 38;
				KUANG_FOUR_LEFT_Y = 39;
				KUANG_FOUR_RIGHT_X = 53;
				KUANG_FOUR_RIGHT_Y = 52;

				KUANG_FIVE_LEFT_X = 17;
				KUANG_FIVE_LEFT_Y = 32;
				KUANG_FIVE_RIGHT_X = 96;
				KUANG_FIVE_RIGHT_Y = 51;

				KUANG_SIX_LEFT_X = 21;
				KUANG_SIX_LEFT_Y = 31;
				KUANG_SIX_RIGHT_X = 85;
				KUANG_SIX_RIGHT_Y = 58;

				CIRCLE_X = 70;
				CIRCLE_Y = 70;
				CIRCLE_R = 16;
				CIRCLE_FONT_SIZE = 16;

				CIRCLE_DRAW_X = 54;
				CIRCLE_DRAW_Y = 54;

				IMAGE_KUANG_WIDTH = 130;
				IMAGE_KUANG_HEIGHT = 130;

				// FIGURE_CENTER_Y rises from 50 to 70 here while most other values shrink.
				FIGURE_CENTER_Y = 70;
			}
		}
	}
}
