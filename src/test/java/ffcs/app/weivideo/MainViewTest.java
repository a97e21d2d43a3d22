/*
 * Clicks each of MainView's four buttons and checks that the intent started next names the
 * matching screen class. Buttons and screens are paired by array index.
 */
package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

	@Test
	public void eachButtonStartsItsScreen() {
		Activity main = Robolectric.buildActivity(MainView.class).setup().get();
		int[] buttons = { R.id.btnMakeVideo, R.id.btnVideoFolder, R.id.btnHelp, R.id.btnSetting };
		Class<?>[] screens = { PhotoFolderExplorer.class, VideoListView.class, HelpActivity.class, SetActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
