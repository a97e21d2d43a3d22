/*
 * Tests DomXMLReader's writeXml and readXML round trip inside a temporary folder. packet builds an
 * AudioPicturePacket with one audio path and images in the given order. The first test checks that
 * packets and their images come back in written order and that reading a missing file gives an
 * empty list. The second checks that a write into a missing folder, or of a packet with a null
 * audio path, throws and leaves no file.
 */
package ffcs.app.weivideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DomXMLReaderTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private AudioPicturePacket packet(String audio, String... images) {
		AudioPicturePacket packet = new AudioPicturePacket();
		packet.setAudioFile(audio);
		for (String image : images) {
			ImageOrder order = new ImageOrder();
			order.mImageFile = image;
			packet.insertImage(order);
		}
		return packet;
	}

	@Test
	public void writesPacketsAndReadsThemBackInOrder() throws Exception {
		String xml = new File(mFolder.getRoot(), "packets.xml").getPath();
		// p2 is added before p1, so reading them back as p2 then p1 shows that insertion order is
		// kept rather than sorted.
		DomXMLReader.writeXml(xml, Arrays.asList(packet("/sdcard/a1.wav", "/sdcard/p2.jpg", "/sdcard/p1.jpg"),
				packet("/sdcard/a2.wav", "/sdcard/p3.png")));

		List<AudioPicturePacket> read = DomXMLReader.readXML(xml);
		assertEquals(2, read.size());
		assertEquals("/sdcard/a1.wav", read.get(0).getAudioFile());
		assertEquals("/sdcard/p2.jpg", read.get(0).getImages().get(0).mImageFile);
		assertEquals("/sdcard/p1.jpg", read.get(0).getImages().get(1).mImageFile);
		assertEquals("/sdcard/a2.wav", read.get(1).getAudioFile());
		assertEquals(1, read.get(1).getImages().size());
		assertEquals("/sdcard/p3.png", read.get(1).getImages().get(0).mImageFile);

		// A file that does not exist gives an empty list, not an exception.
		assertTrue(DomXMLReader.readXML(new File(mFolder.getRoot(), "none.xml").getPath()).isEmpty());
	}

	/** 存不下（文件夹不存在、包里没有音频）时调用者得知失败 */
	@Test
	public void failedWriteReachesTheCaller() {
		String xml = new File(mFolder.getRoot(), "packets.xml").getPath();
		assertThrows(Exception.class, () -> DomXMLReader.writeXml(new File(mFolder.getRoot(), "none/packets.xml").getPath(),
				Arrays.asList(packet("/sdcard/a1.wav", "/sdcard/p1.jpg"))));
		assertThrows(Exception.class, () -> DomXMLReader.writeXml(xml, Arrays.asList(packet(null, "/sdcard/p1.jpg"))));
		// The failed second write must not leave a partly written packets.xml behind.
		assertFalse(new File(xml).exists());
	}
}
