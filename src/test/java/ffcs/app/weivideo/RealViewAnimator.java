package ffcs.app.weivideo;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric 自带的 ViewAnimator 影子另记当前页，而 ViewSwitcher.getNextView 读的是 Android 的 mWhichChild，
 * ImageSwitcher 于是总把图片放进同一个子视图。这个空影子让 Android 自己的 ViewAnimator 代码运行。
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
