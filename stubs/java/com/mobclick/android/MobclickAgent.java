// Stand-in for the analytics vendor's SDK (MobclickAgent): the app only reports when a screen resumes and pauses.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
