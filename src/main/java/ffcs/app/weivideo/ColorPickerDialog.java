/*
 * Shows a fixed palette of twelve colors as rows of COLUMNS square swatches. Tapping a swatch
 * passes its color to the listener given at construction and dismisses the dialog. The swatch
 * equal to the initial color gets a thicker gray border.
 */
package ffcs.app.weivideo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 颜色选择对话框：点选一个色块，把颜色报告给监听者
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	// 可选的颜色，每行四个
	private static final int[] COLORS = new int[] {
		0xff000000, 0xffffffff, 0xff808080, 0xff0000ff,
		0xffff0000, 0xffff8000, 0xffffff00, 0xff00ff00,
		0xff00ffff, 0xff8000ff, 0xffff00ff, 0xff804000 };
	private static final int COLUMNS = 4;

	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择颜色");

		// Converts 48 density-independent pixels to pixels, for example 96 at density 2.0; the
		// cast truncates any fraction.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout table = new LinearLayout(getContext());
		table.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new row starts at indices 0, 4 and 8, so row is already set when addView runs
			// below.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				table.addView(row);
			}
			// Copied into a final local so each click listener keeps its own swatch's color.
			final int color = COLORS[i];
			// 当前颜色的色块加边框
			GradientDrawable swatch = new GradientDrawable();
			swatch.setColor(color);
			// Stroke widths are raw pixels. An initial color that is not in COLORS leaves every
			// swatch with the thin border.
			swatch.setStroke(color == mInitialColor ? 6 : 1, Color.GRAY);
			View view = new View(getContext());
			view.setBackgroundDrawable(swatch);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(4, 4, 4, 4);
			row.addView(view, params);
		}
		setContentView(table);
	}
}
