/*
 * Plays the video whose location arrives as the "videopath" string extra, with a standard
 * MediaController, and starts playback as soon as the screen is created. The back button finishes
 * the screen.
 */
package ffcs.app.weivideo;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 播放视频：播放传入的 videopath
 */
public class MyVideoView extends BaseActivity {
	private VideoView mVideoView;
	private ImageButton mBackBtn;

	@Override
	protected void onCreateInit(Bundle savedInstanceState) {
		setContentView(R.layout.myvideoview);

		// 返回按钮
		mBackBtn = (ImageButton) findViewById(R.id.btnBack);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		String videoPath = getIntent().getStringExtra("videopath");
		mVideoView = (VideoView) findViewById(R.id.myvideoViewCtrl);
		mVideoView.setMediaController(new MediaController(this));
		// The extra goes through Uri.parse, so a plain file path becomes a URI with no scheme.
		mVideoView.setVideoURI(Uri.parse(videoPath));
		mVideoView.requestFocus();
		mVideoView.start();
	}
}
