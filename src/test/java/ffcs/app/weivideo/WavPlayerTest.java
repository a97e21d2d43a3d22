package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class WavPlayerTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final List<AudioTrack> mTracks = new ArrayList<AudioTrack>();
	private final List<byte[]> mWritten = new ArrayList<byte[]>();

	/** 16 位 WAV，samples 个采样；extra 不为 0 时 fmt 块长 16+extra 字节，data 块前还有一个 LIST 块 */
	private String writeWav(int rate, int channels, int extra, int samples, int headerDataLen) throws Exception {
		int head = 44 + (extra == 0 ? 0 : extra + 12);
		ByteBuffer b = ByteBuffer.allocate(head + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(head - 8 + samples * 2).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16 + extra).putShort((short) 1).putShort((short) channels);
		b.putInt(rate).putInt(rate * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16);
		if (extra != 0) {
			b.put(new byte[extra]).put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
		}
		b.put("data".getBytes()).putInt(headerDataLen);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (i * 37));
		}
		File wav = mFolder.newFile();
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write(b.array());
		}
		return wav.getPath();
	}

	private byte[] play(String path) {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			mTracks.add(track);
			mWritten.add(data);
		});
		WavPlayer.getWavPlayer().StartPlayer(path);
		assertEquals(1, mTracks.size());
		return mWritten.get(0);
	}

	@Test
	public void playsMonoWavAtItsRateThenPausesStopsReleases() throws Exception {
		String path = writeWav(22050, 1, 0, 2205, 4410);
		byte[] played = play(path);
		AudioTrack track = mTracks.get(0);
		assertEquals(22050, track.getSampleRate());
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		assertEquals(2205, track.getBufferSizeInFrames());
		assertEquals(4410, played.length);
		assertEquals((short) (100 * 37), ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN).getShort(200));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		WavPlayer.getWavPlayer().PausePlayer();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		WavPlayer.getWavPlayer().StopPlayer();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		WavPlayer.getWavPlayer().ReleasePlayer();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		// 释放之后，或另一个文件打不开之后，暂停和停止什么也不做
		WavPlayer.getWavPlayer().PausePlayer();
		WavPlayer.getWavPlayer().StartPlayer(new File(mFolder.getRoot(), "none.wav").getPath());
		WavPlayer.getWavPlayer().StopPlayer();
	}

	@Test
	public void zeroDataLengthInHeaderPlaysAllSamples() throws Exception {
		byte[] played = play(writeWav(8000, 1, 0, 1000, 0));
		assertEquals(1000, mTracks.get(0).getBufferSizeInFrames());
		assertEquals(2000, played.length);
	}

	@Test
	public void playsStereoWavWithLongerFmtAndAListChunk() throws Exception {
		byte[] played = play(writeWav(44100, 2, 2, 4410, 8820));
		AudioTrack track = mTracks.get(0);
		assertEquals(2, track.getChannelCount());
		assertEquals(2205, track.getBufferSizeInFrames());
		assertEquals(8820, played.length);
		assertEquals((short) (100 * 37), ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN).getShort(200));
	}
}
