/*
 * Empty Robolectric shadows for TabHost, TabSpec and TabActivity: they declare no methods, so the
 * real Android code of these classes runs.
 */
package ffcs.app.weivideo;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * 空的 shadow：用 Android 真正的 TabHost、TabSpec、TabActivity 代替 Robolectric 的假实现（robolectric.properties 的 shadows=）
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/**
	 * Spec extends no shadow class, unlike Host and Activity.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}
}
