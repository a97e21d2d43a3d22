// Stand-in for the analytics vendor's feedback screen (SendFeedback): a plain screen with a note, no sending.
package com.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SendFeedback extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("意见反馈");
		setContentView(text);
	}
}
