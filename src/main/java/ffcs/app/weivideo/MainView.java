/*
 * Start screen. It reads the screen sizes through AppRunTime.init, then wires four buttons, each
 * of which starts one screen by its explicit class.
 */
package ffcs.app.weivideo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 主界面：制作视频、视频相册、帮助、设置
 */
public class MainView extends BaseActivity {

	@Override
	protected void onCreateInit(Bundle savedInstanceState) {
		// 读取屏幕尺寸，须在使用各尺寸之前执行
		AppRunTime.init(this);

		setContentView(R.layout.mainview);

		setButtonActivity(R.id.btnMakeVideo, PhotoFolderExplorer.class);
		setButtonActivity(R.id.btnVideoFolder, VideoListView.class);
		setButtonActivity(R.id.btnHelp, HelpActivity.class);
		setButtonActivity(R.id.btnSetting, SetActivity.class);
	}

	/**
	 * 按钮点击后打开对应的界面
	 */
	private void setButtonActivity(int id, final Class<?> cls) {
		// If no such activity exists, the error is only printed and the click does nothing.
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(MainView.this, cls);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
