package ffcs.app.weivideo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;

/**
 * One shared instance from getWavPlayer, without locking.
 */
public class WavPlayer {
	private class WAVEDESCR {
		public byte riff[] = new byte[4];
		public int size = 0;
		public byte wave[] = new byte[4];
	};

	private class WAVEFORMAT {
		public byte id[] = new byte[4];
		public int size = 0;
		public short format = 0;
		public short channels = 0;
		public int sampleRate = 0;
		public int byteRate = 0;
		public short blockAlign = 0;
		public short bitsPerSample = 0;
	};

	private class WavData {
		public byte data_field[] = new byte[4];
		public int data_len = 0;
	}

	private AudioTrack at = null;
	private int pcmlen = 0;
	static byte[] buffer = null;
	private static WavPlayer gWavPlayer = null;

	public static WavPlayer getWavPlayer()
	{
		if(gWavPlayer == null)
		{
			gWavPlayer = new WavPlayer();
		}
		return gWavPlayer;
	}
	
	public  void StartPlayer(String filePath) {
		try {
			// Any earlier track is released and the field cleared.
			ReleasePlayer();

			FileInputStream fis = new FileInputStream(filePath);
			buffer = new byte[1024 * 1024 * 5];
			WAVEDESCR wavedesc = new WAVEDESCR();
			byte[] intBytes = new byte[4];
			fis.read(wavedesc.riff);
			fis.read(intBytes);
			wavedesc.size = byteToInt(intBytes);
			fis.read(wavedesc.wave);
			WAVEFORMAT waveformat = new WAVEFORMAT();
			fis.read(waveformat.id);
			fis.read(intBytes);
			waveformat.size = byteToInt(intBytes);
			byte[] shortBytes = new byte[2];
			fis.read(shortBytes);
			waveformat.format = byteToShort(shortBytes);
			fis.read(shortBytes);
			waveformat.channels = byteToShort(shortBytes);
			fis.read(intBytes);
			waveformat.sampleRate = byteToInt(intBytes);
			fis.read(intBytes);
			waveformat.byteRate = byteToInt(intBytes);
			fis.read(shortBytes);
			waveformat.blockAlign = byteToShort(shortBytes);
			fis.read(shortBytes);
			waveformat.bitsPerSample = byteToShort(shortBytes);
			// Rates outside 8000 to 44100 Hz are replaced by 44100, so such files play at a
			// different speed.
			if (waveformat.sampleRate < 8000 || waveformat.sampleRate > 44100) {
				waveformat.sampleRate = 44100;
			}
			// The rest of a longer fmt chunk, and any chunk before "data" (LIST and the like), is
			// skipped by its size; a chunk of odd size has one pad byte.
			fis.skip(waveformat.size - 16);
			WavData wavdata = new WavData();
			while (fis.read(wavdata.data_field) == 4 && fis.read(intBytes) == 4
					&& !"data".equals(new String(wavdata.data_field))) {
				fis.skip(byteToInt(intBytes) + (intBytes[0] & 1));
			}
			wavdata.data_len = byteToInt(intBytes);
			// A single read fills at most the 5 MB buffer and may return fewer bytes; only those
			// len bytes are written, and len is -1 at end of file.
			int len = fis.read(buffer);
			fis.close();
			// A header length of zero or less falls back to the bytes actually read.
			if (wavdata.data_len <= 0 && len > 0) {
				wavdata.data_len = len;
			}
			Log.i("xxxxx", "sampleRate=" + waveformat.sampleRate + ",channel="
					+ waveformat.channels + ",data_len=" + wavdata.data_len);

			// Two channels play as stereo, others as mono, and 8-bit samples as 8-bit PCM, others as
			// 16-bit; the buffer size is the data length, in static mode.
			at = new AudioTrack(AudioManager.STREAM_MUSIC,
					waveformat.sampleRate, (waveformat.channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
					(waveformat.bitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT, wavdata.data_len,
					AudioTrack.MODE_STATIC);
			at.write(buffer, 0, len);
			at.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public  void StopPlayer() {
		if (at != null) {
			at.stop();
		}
	}

	public void PausePlayer() {
		if (at != null) {
			at.pause();
		}
	}

	public void ReleasePlayer() {
		if (at != null) {
			at.release();
			at = null;
		}
	}

	// Decodes a little-endian 16-bit value.
	public static short byteToShort(byte[] b) {
		short x = 0;
		// The high byte keeps its sign, so 0xFF 0xFF decodes to -1.
		x += b[1];
		x <<= 8;
		x += (b[0] & 0xFF);

		return x;
	}

	// Decodes a little-endian 32-bit value.
	public static int byteToInt(byte[] b) {
		int x = 0;
		// The top byte is signed, so lengths of 2^31 or more come out negative.
		x += b[3];
		x *= 256;
		x += (b[2] & 0xFF);
		x *= 256;
		x += (b[1] & 0xFF);
		x *= 256;
		x += (b[0] & 0xFF);

		return x;
	}
}
