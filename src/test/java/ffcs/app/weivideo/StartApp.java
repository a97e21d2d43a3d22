/*
 * Runs the app's main screen in Robolectric as a manual launcher. It prints each clickable control
 * that has an id, saves the screen as PNG, then follows the comma-separated taps system property.
 * Each tap clicks either an item of the first list or grid found, or a view looked up by id name.
 * When a tap starts an activity, that activity is built visible and becomes the screen for later
 * taps, and the last screen is saved only when taps were given.
 */
package ffcs.app.weivideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动应用（README 的启动命令）：在 Robolectric 中打开 MainView，列出界面上的控件，并把界面保存为 target/mainview.png。
 * -Dtaps=btnMakeVideo,0 依次点击：控件的 id 名，或列表、网格中第 N 项；每个新界面都列出控件，最后的界面存为 target/screen.png
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(MainView.class).setup().visible().get();
		printControls(screen.getWindow().getDecorView());
		save(screen, "target/mainview.png");
		String taps = System.getProperty("taps", "");
		for (String tap : taps.split(",")) {
			// Skips empty entries, such as the single empty string that splitting an unset
			// property gives.
			if (tap.isEmpty()) {
				continue;
			}
			View root = screen.getWindow().getDecorView();
			// Digits only means a list position; anything else is taken as an id name.
			if (tap.matches("\\d+")) {
				AdapterView<?> list = findList(root);
				int position = Integer.parseInt(tap);
				// 列表在后台线程中载入
				for (int i = 0; i < 100 && list.getCount() <= position; i++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
				}
				list.performItemClick(list.getChildAt(position), position, position);
			} else {
				root.findViewById(screen.getResources().getIdentifier(tap, "id", screen.getPackageName())).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(screen).getNextStartedActivity();
			// A tap that starts nothing keeps the current screen.
			if (started == null) {
				System.out.println(tap + ": no new screen");
				continue;
			}
			System.out.println(tap + " -> " + started.getComponent().getShortClassName());
			// The started intent's class name is loaded and built, with that intent, as the next
			// screen.
			screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().visible().get();
			printControls(screen.getWindow().getDecorView());
		}
		if (!taps.isEmpty()) {
			save(screen, "target/screen.png");
		}
	}

	private void save(Activity screen, String path) throws Exception {
		// Idling first lets posted work run before drawing. The decor view must already have a
		// size, which visible gives.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + path);
	}

	private AdapterView<?> findList(View view) {
		// Searches depth-first in child order and returns the first AdapterView, or null.
		if (view instanceof AdapterView) {
			return (AdapterView<?>) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdapterView<?> list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private void printControls(View view) {
		// Only clickable views with a positive id are printed, by entry name, with their text for
		// TextViews; children are searched either way.
		if (view.isClickable() && view.getId() > 0) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId()) + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printControls(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
