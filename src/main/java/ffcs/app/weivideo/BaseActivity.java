/*
 * Base class for the app's screens. onCreate makes the window full-screen with no title bar,
 * records the activity in a static list, and then calls the subclass's onCreateInit. onResume and
 * onPause forward to MobclickAgent for every subclass.
 */
package ffcs.app.weivideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类：全屏、无标题栏，加入到管理栈，再由子类的 onCreateInit 布置界面
 */
public abstract class BaseActivity extends Activity {
	// 应用打开的所有Activity
	private static List<Activity> gActivityList = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 启动全屏显示功能
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 隐藏应用程序标题栏，该语句必须在setContentView()之前执行
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 添加新创建的Activity到集合中
		insertActivity(this);

		// Called last, so the window flag and feature requested above are already set when the
		// subclass calls setContentView.
		onCreateInit(savedInstanceState);
	}

	/**
	 * 子类在这里布置界面
	 */
	protected abstract void onCreateInit(Bundle savedInstanceState);

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 添加Activity到集合中
	 */
	public static void insertActivity(Activity activity) {
		gActivityList.add(activity);
	}
}
