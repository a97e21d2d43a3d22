/*
 * Uploads one local video, named by the "videopath" extra, to Tudou and reports progress on
 * screen. When Weibo holds an access token, the upload button starts a thread that posts the OAuth
 * token, secret, app key and video metadata to the item.upload API. The thread reads the upload
 * address from the JSON reply and passes it, with mUploadHandler, to
 * FileOperationUtils.AsynUploadFile. Progress, completion and errors come back as messages to
 * mUploadHandler, which updates the size labels and shows or cancels the progress dialog built in
 * onCreateDialog.
 */
package ffcs.app.weivideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ffcs.app.net.Weibo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadActivity extends BaseActivity {
	private ProgressDialog mProgressDialog;
	private TextView mTvPath;
	private Button mBtnUpload;
	private ImageButton mBtnBack;
	private TextView mTvTotalSize;
	private TextView mTvCurrentSize;

	private Handler handler;

	private ProgressDialog mUploadDialog;

	private String mVideopath;

	private Weibo mWeibo = null;

	private Handler mUploadHandler = null;

	@Override
	public void onCreateInit(Bundle savedInstanceState) {
		setContentView(R.layout.upload);

		// 获取数据
		Intent intent = getIntent();
		mVideopath = intent.getStringExtra("videopath");
		mWeibo = Weibo.getInstance();
		mTvPath = (TextView) findViewById(R.id.tvPath);
		mTvPath.setText("文件原始路径:" + mVideopath);
		mTvTotalSize = (TextView) findViewById(R.id.tvTotalSize);
		// new File throws NullPointerException on a null path, so the "videopath" extra is
		// required; a missing file shows a length of 0 here.
		File oFile = new File(mVideopath);
		mTvTotalSize.setText("文件原始大小：" + oFile.length());
		mTvCurrentSize = (TextView) findViewById(R.id.tvCurrentSize);

		mBtnUpload = (Button) findViewById(R.id.btnUpload);
		mBtnUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a Weibo instance or an access token the click does nothing, and the user
				// gets no message.
				if (mWeibo != null) {
					if (mWeibo.getAccessToken() != null) {
						// Each click starts its own thread, since network calls may not run on the
						// UI thread.
						new Thread() {
							public void run() {
								try {
									List<NameValuePair> qparams = new ArrayList<NameValuePair>(
											2);
									qparams.add(new BasicNameValuePair("oauth_token",
											mWeibo.getAccessToken().getToken()));
									qparams.add(new BasicNameValuePair(
											"oauth_token_secret", mWeibo
													.getAccessToken().getSecret()));
									qparams.add(new BasicNameValuePair("appKey",
											Weibo.APP_KEY));
									// The title is "weivideo", then the current time in
									// milliseconds, then the file name after the last slash. At
									// 1000 ms, "/sdcard/a.mp4" gives "weivideo1000a.mp4"; a path
									// with no slash keeps the whole path, since lastIndexOf
									// returns -1.
									String title = "weivideo"
											+ String.format("%d",
													System.currentTimeMillis())
											+ mVideopath.substring(mVideopath
													.lastIndexOf("/") + 1);
									String des = "made by wei video!";
									String tags = "weidou";
									String categoryId = "22";
									qparams.add(new BasicNameValuePair("title", title));
									qparams.add(new BasicNameValuePair("content", des));
									qparams.add(new BasicNameValuePair("tags", tags));
									qparams.add(new BasicNameValuePair("channelId",
											categoryId));

									// The request runs on this thread, off the UI thread; its answer
									// gives uploadUrl.
									String data = FileOperationUtils.PostForm(
											System.getProperty("tudou.api", "https://api.tudou.com/v3/gw") + "?method=item.upload",
											qparams);
									// new JSONObject never returns null, so the null check always passes.
									// A failed request (null), a missing "itemUploadInfo" or any other
									// error reaches the user through the error status.
									JSONObject js = new JSONObject(data);
									if (js != null) {
										JSONObject jsInfo = js
												.getJSONObject("itemUploadInfo");
										// The token value is not kept, but getString throws if the
										// key is missing, which sends the catch below an error
										// message.
										jsInfo.getString("token");
										String url = jsInfo.getString("uploadUrl");

										FileOperationUtils.AsynUploadFile(
												mUploadHandler, url, mVideopath);

									}
								} catch (Exception e) {
									e.printStackTrace();
									// Errors go through the handler because the Toast and dialog
									// calls must run on the handler's thread, not this one.
									mUploadHandler.obtainMessage(FileOperationUtils.FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_ERROR,
											String.valueOf(e)).sendToTarget();
								}
							}
						}.start();
					}
				}

			}
		});
		mBtnBack = (ImageButton) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The handler is created after the click listener is registered but before any click can
		// happen, so the upload call always receives it non-null. Codes, FileOperationUtils'
		// FILE_OPERATION_UTILS_UPLOAD_FILE_*: 201 total size and show dialog, 202 bytes sent, 203
		// done, 204 error text in msg.obj.
		mUploadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// The upload's own size report replaces the File.length figure set in
				// onCreateInit. showDialog creates dialog 1 through onCreateDialog the first time
				// and reuses it afterwards.
				case FileOperationUtils.FILE_OPERATION_UTILS_UPLOAD_FILE_TOTAL_SIZE:
					mTvTotalSize.setText("文件原始大小：" + msg.arg1);
					showDialog(1);
					break;
				case FileOperationUtils.FILE_OPERATION_UTILS_UPLOAD_FILE_CURRENT_SIZE:
					mTvCurrentSize.setText("已经上传大小：" + msg.arg1);
					break;
				case FileOperationUtils.FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_OK:
					// mUploadDialog is only set by onCreateDialog(1), so 203 assumes a 201 came
					// first.
					mUploadDialog.cancel();
					AlertDialog.Builder builders = new AlertDialog.Builder(
							UploadActivity.this);
					builders.setTitle("温馨提示");
					builders.setMessage("您的视频已经分享到土豆网。");
					builders.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The screen closes only after the user confirms, so the
									// success message stays visible until then.
									UploadActivity.this.finish();
								}
							});
					builders.show();
					break;
				case FileOperationUtils.FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_ERROR:
					// The request for the upload address can fail before any 201.
					if (mUploadDialog != null) {
						mUploadDialog.cancel();
					}
					String str = (String) msg.obj;
					Toast.makeText(UploadActivity.this, str,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	};

	/**
	 * Builds the indeterminate upload dialog for id 1 and keeps it in mUploadDialog so the handler
	 * can cancel it. It is cancelable, so Back hides it while the upload thread keeps running;
	 * other ids get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			mUploadDialog = new ProgressDialog(this);
			mUploadDialog.setMessage(getText(R.string.strProgressDialogUploadMsg));
			mUploadDialog.setIndeterminate(true);
			mUploadDialog.setCancelable(true);
			dialog = mUploadDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
