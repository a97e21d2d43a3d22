package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File video, thumb, out;

	/** The made video as the making step leaves it: weivideo/<millis>.mp4, its thumbnail in .sysdata, its path in the settings. */
	@Before
	public void makeVideo() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		new File(tmp.getRoot(), "weivideo/.sysdata").mkdirs();
		video = new File(tmp.getRoot(), "weivideo/1700000000000.mp4");
		thumb = new File(tmp.getRoot(), "weivideo/.sysdata/1700000000000.jpg");
		out = new File(tmp.getRoot(), "weivideo/.temp/1700000000000.mp4");
		run("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=red:s=240x160:d=2", "-pix_fmt", "yuv420p",
				video.getPath(), "-frames:v", "1", thumb.getPath());
		new VideoSetAction(RuntimeEnvironment.getApplication()).setVideoPath("weivideoseting", video.getPath());
		media(video, 2000);
	}

	@Test
	public void lowerVoiceIsMixedInAndSaveOpensShare() throws Exception {
		VideoViewActivity act = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
		assertTrue(record(act, true) < 380);
		act.findViewById(R.videoedit.btnSave).performClick();
		Intent share = shadowOf(act).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(video.getPath(), share.getStringExtra("videopath"));
		assertTrue(hasAudio(video));
		assertFalse(out.exists());
		assertTrue(act.isFinishing());
	}

	/** The video lies on another volume than .temp (here tmpfs), so the rename fails: Save still keeps the dubbed video. */
	@Test
	public void saveKeepsTheDubbedVideoOnAnotherVolume() throws Exception {
		File other = new File("/dev/shm/" + System.nanoTime() + ".mp4");
		out = new File(tmp.getRoot(), "weivideo/.temp/" + other.getName());
		try {
			java.nio.file.Files.copy(video.toPath(), other.toPath());
			new VideoSetAction(RuntimeEnvironment.getApplication()).setVideoPath("weivideoseting", other.getPath());
			media(other, 2000);
			VideoViewActivity act = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
			record(act, false);
			act.findViewById(R.videoedit.btnSave).performClick();
			assertTrue(other.exists() && hasAudio(other));
			assertFalse(out.exists());
		} finally {
			other.delete();
		}
	}

	@Test
	public void cancelledVoiceDialogKeepsThePitch() throws Exception {
		double hz = record(Robolectric.buildActivity(VideoViewActivity.class).setup().get(), false);
		assertTrue(hz > 420 && hz < 460);
	}

	@Test
	public void musicFromTheListIsMixedInAndBackDeletesTheVideo() throws Exception {
		boolean madeSdcard = new File("/sdcard").mkdir();
		File dir = new File("/sdcard/weivideotest" + System.nanoTime()), mp3 = new File(dir, "song.mp3");
		File txt = new File(dir, "notes.txt");
		try {
			dir.mkdirs();
			txt.createNewFile();
			run("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=f=440:d=3", mp3.getPath());
			media(mp3, 3000);
			VideoViewActivity act = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
			act.findViewById(R.videoedit.btnBkMusic).performClick();
			Intent pick = shadowOf(act).getNextStartedActivity();
			MusicListView list = Robolectric.buildActivity(MusicListView.class, pick).setup().get();
			java.lang.reflect.Field scan = MusicListView.class.getDeclaredField("mThread");
			scan.setAccessible(true);
			((Thread) scan.get(list)).join(20000);
			shadowOf(Looper.getMainLooper()).idle();
			ListView lv = list.getListView();
			List<String> paths = new ArrayList<String>();
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				TextView path = lv.getAdapter().getView(i, null, lv).findViewById(R.id.textview_rowPath);
				paths.add(path.getText().toString());
				assertTrue(paths.get(i).contains(".mp3"));
			}
			int i = paths.indexOf(mp3.getPath());
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			assertEquals(mp3.getPath(), shadowOf(list).getResultIntent().getStringExtra("path"));
			assertTrue(list.isFinishing());

			shadowOf(act).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			awaitDubbed(act);
			assertTrue(hasAudio(out));
			act.findViewById(R.videoedit.btnBack).performClick();
			assertFalse(video.exists() || thumb.exists() || out.exists());
			assertTrue(act.isFinishing());
		} finally {
			mp3.delete();
			txt.delete();
			dir.delete();
			if (madeSdcard) {
				new File("/sdcard").delete();
			}
		}
	}

	@Test
	public void missingVideoShowsTheToastAndCloses() {
		video.delete();
		VideoViewActivity act = Robolectric.buildActivity(VideoViewActivity.class).create().get();
		assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
	}

	/** Records through the 3-2-1 countdown (the host's microphone gives a 440 Hz tone), ends playback, answers the voice dialog; returns the dubbed voice's pitch in Hz. */
	private double record(VideoViewActivity act, boolean lower) throws Exception {
		act.findViewById(R.videoedit.recordBtn).performClick();
		final ImageView view = ShadowDialog.getLatestDialog().findViewById(R.recording.recordingView);
		final List<Integer> shown = new ArrayList<Integer>();
		await(() -> {
			int id = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
			if (id != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != id)) {
				shown.add(id);
			}
			return id == R.drawable.recording;
		});
		assertEquals(List.of(R.drawable.record3, R.drawable.record2, R.drawable.record1, R.drawable.recording), shown);
		run("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=f=440:d=2", "-y",
				new File(tmp.getRoot(), "weivideo/.temp/my.wav").getPath());
		shadowOf((VideoView) act.findViewById(R.videoedit.videoView1)).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) voice.findViewById(R.id.checkBox1)).setChecked(lower);
		voice.getButton(lower ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitDubbed(act);
		assertTrue(hasAudio(out));
		byte[] pcm = run("ffmpeg", "-loglevel", "error", "-i", out.getPath(), "-map", "0:a", "-ac", "1", "-ar", "8000",
				"-f", "s16le", "-");
		int flips = 0;
		boolean up = false;
		for (int i = 4000; i < 12000; i++) { // 0.5 s to 1.5 s
			int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			if (up ? s < -1000 : s > 1000) {
				up = !up;
				flips++;
			}
		}
		return flips / 2.0;
	}

	/** The worker ends by pointing the player at the dubbed copy in .temp. */
	private void awaitDubbed(VideoViewActivity act) throws Exception {
		final VideoView view = act.findViewById(R.videoedit.videoView1);
		await(() -> out.getPath().equals(shadowOf(view).getVideoURIString()));
	}

	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The duration the host's media player would report. */
	private static void media(File f, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private static boolean hasAudio(File f) throws Exception {
		return new String(run("ffprobe", "-loglevel", "error", "-select_streams", "a", "-show_entries",
				"stream=codec_type", "-of", "csv=p=0", f.getPath())).contains("audio");
	}

	private static byte[] run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		p.getOutputStream().close();
		byte[] bytes = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return bytes;
	}
}
