/*
 * Screen reached with a video path in the "videopath" extra, offering navigation to the video
 * list, the main screen or back, and sharing of the video. The share button checks connectivity
 * first. With no network it offers the wireless settings; on a non-Wifi network it asks before
 * going on, because the upload uses mobile data; on Wifi it goes straight on. Both sharing paths
 * start BroswerActivity with the path, which is read once in onCreateInit and held in mVideopath
 * for the click handlers.
 */
package ffcs.app.weivideo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import ffcs.app.net.Weibo;

public class ShareActivity extends BaseActivity {
	private ImageButton mBtnBack;// 返回上一级目录
	private ImageButton mBtnHome;// 回到主界面
	private Button mBtnVideoFolder;
	private Button mShareToTuDou;
	
	private String mVideopath;
	
	@Override
	protected void onCreateInit(Bundle savedInstanceState) {
		setContentView(R.layout.share);
		
		// 从Intent获取数据
		Intent intent = getIntent();
		// May be null when the caller omits the extra; it is passed on unchanged, so
		// BroswerActivity would receive the same null.
		mVideopath = intent.getStringExtra("videopath");

		// 进入视频目录
		mBtnVideoFolder = (Button) findViewById(R.id.btnVideoFolder);
		mBtnVideoFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the video list on top of this screen without finishing it, so Back returns
				// here.
				try {
					Intent intent = new Intent();
					intent.setClass(ShareActivity.this, VideoListView.class);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		
		// 返回上一级目录
		mBtnBack = (ImageButton) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 回到主界面
		mBtnHome = (ImageButton) findViewById(R.id.btnHome);
		mBtnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts MainView without finishing this screen.
				try {
					Intent intent = new Intent();
					intent.setClass(ShareActivity.this, MainView.class);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		
		mShareToTuDou = (Button) findViewById(R.id.btnShareToTuDou);
		mShareToTuDou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Offline: the dialog cannot be cancelled, so the user must pick a button. The
				// settings button opens the system wireless settings, and the share is not retried
				// afterwards; cancel does nothing.
				if (!FileOperationUtils.isNetworkAvailable(ShareActivity.this)) {
					AlertDialog.Builder builders = new AlertDialog.Builder(ShareActivity.this);
					builders.setTitle("设置网络");
					builders.setMessage("网络链接错误，请检查网络设置。 错误ID=40");
					builders.setPositiveButton("设置网络",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									startActivity(intent);
								}
							});
					builders.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builders.setCancelable(false);
					builders.show();
				} else {
					// Connected but not on Wifi: this dialog stays cancelable, and dismissing it
					// or pressing cancel leaves the share unstarted.
					if (!FileOperationUtils.isWifiNetworkAvailable(ShareActivity.this)) {
						AlertDialog.Builder builders = new AlertDialog.Builder(ShareActivity.this);
						builders.setTitle("温馨提示");
						builders.setMessage("您的网络连接并不是Wifi连接，上传视频会带来流量，是否继续?");
						builders.setPositiveButton("继续",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Weibo.getInstance();
											Intent intent = new Intent();
											intent.setClass(ShareActivity.this, BroswerActivity.class);
											intent.putExtra("videopath",mVideopath);
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											e.printStackTrace();
										}
									}
								});
						builders.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builders.show();
					} else {
						// On Wifi the share starts without asking, with the same steps as the
						// confirm button above.
						try {
							
							Weibo.getInstance();
							Intent intent = new Intent();
							intent.setClass(ShareActivity.this,BroswerActivity.class);
							intent.putExtra("videopath", mVideopath);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
