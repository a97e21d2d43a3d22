/*
 * Pairs one audio file path with an ordered list of ImageOrder entries; DomXMLReader writes these
 * packets and rebuilds them.
 */
package ffcs.app.weivideo;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频与图片信息包<br>
 * 包括图片路径、音频的路径
 */
public class AudioPicturePacket {
	private List<ImageOrder> mImageOrders = new ArrayList<ImageOrder>();
	private String mAudioFile = null;

	public void setAudioFile(String audioFile) {
		this.mAudioFile = audioFile;
	}

	public String getAudioFile() {
		return mAudioFile;
	}

	/**
	 * 对声当音频包中插入图片<br>
	 * 
	 * @param img
	 */
	public void insertImage(ImageOrder img) {
		mImageOrders.add(img);
	}

	/**
	 * 返回声当音频包中所有的图片。<br>
	 */
	public List<ImageOrder> getImages() {
		// Returns the live list, so changes made by the caller alter the packet itself.
		return mImageOrders;
	}
}
