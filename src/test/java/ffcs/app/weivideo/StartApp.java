package ffcs.app.weivideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动应用（README 的启动命令）：在 Robolectric 中打开 MainView，列出界面上的控件，并把界面保存为 target/mainview.png
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity main = Robolectric.buildActivity(MainView.class).setup().visible().get();
		View root = main.getWindow().getDecorView();
		printControls(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/mainview.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start screen: target/mainview.png");
	}

	private void printControls(View view) {
		if (view.isClickable() && view.getId() != View.NO_ID) {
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
