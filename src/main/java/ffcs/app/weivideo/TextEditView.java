/*
 * Text editor screen started for a result. It shows the "text" extra, if any, with the cursor at
 * its end, and on OK returns the edited text under the same "text" key with RESULT_OK. The back
 * button finishes without setting a result, so the caller receives RESULT_CANCELED and no data.
 */
package ffcs.app.weivideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class TextEditView extends BaseActivity {

	private ImageButton mBackImageBtn;// 返回上一级目录
	private ImageButton mOkBtn;//确定键
	private EditText mEditText;
	@Override
	protected void onCreateInit(Bundle savedInstanceState) {
		setContentView(R.layout.texteditview);
		
		//获取传入的文字
		Intent intent = getIntent();
		String strText = intent.getStringExtra("text");
		
		//显示文字
		mEditText=(EditText)findViewById(R.id.editText1);
		// With no extra, the field keeps whatever the layout gives it and the cursor is not moved.
		if(strText!=null){
		mEditText.setText(strText);
		mEditText.setSelection(strText.length());
		}
		
		// 返回按钮
		mBackImageBtn = (ImageButton) findViewById(R.id.btnBack);
		mBackImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//确定按钮，返回编辑框的内容
		mOkBtn = (ImageButton) findViewById(R.id.btnOk);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("text", mEditText.getText().toString());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

	}

}
