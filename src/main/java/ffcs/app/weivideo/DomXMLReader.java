/*
 * Saves and restores a list of AudioPicturePacket objects as XML nested as packets, packet, audio,
 * images, image. writeXml serializes everything into memory first and only then writes the file.
 * readXML parses that layout back with DOM and never throws, returning whatever it managed to
 * read.
 */
package ffcs.app.weivideo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * DOM方式读取和写入XML文件
 * 
 */
public class DomXMLReader {

	
	/**
	 * 保存声当音频中音频与图片的关系
	 * 
	 * @param saveFile
	 * @param packets
	 */
	public static void writeXml(String saveFile, List<AudioPicturePacket> packets) throws Exception {
		// Building the document in this buffer first means a serializer error is thrown before
		// saveFile is opened, leaving any existing file untouched.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(os, "utf-8");
			// A packet with audio a.mp3 and images p1.jpg and p2.jpg becomes a packet element
			// holding audio a.mp3, then images holding two image elements in insertion order.
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, "packets");

			// packets must not be null, and getAudioFile should be non-null, or serialization
			// throws to the caller and nothing is written.
			for (AudioPicturePacket packet : packets) {
				xmlSerializer.startTag(null, "packet");

				xmlSerializer.startTag(null, "audio");
				xmlSerializer.text(packet.getAudioFile());
				xmlSerializer.endTag(null, "audio");

				xmlSerializer.startTag(null, "images");
				for (ImageOrder imgOrder : packet.getImages()) {
					xmlSerializer.startTag(null, "image");
					xmlSerializer.text(imgOrder.mImageFile);
					xmlSerializer.endTag(null, "image");
				}
				xmlSerializer.endTag(null, "images");

				xmlSerializer.endTag(null, "packet");
			}

			xmlSerializer.endTag(null, "packets");
			xmlSerializer.endDocument();

			File file = new File(saveFile);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// The finally closes the file stream even if the write fails; the exception then
			// reaches the outer catch.
			try {
				fileOutputStream.write(os.toByteArray());
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
			os.close();
		} catch (Exception e) {
			try {
				os.close();
			} catch (Exception e1) {
			}
			throw e;
		}
	}

	/**
	 * 读取XML文件，获取声当音频与图片的对应关系
	 * 
	 * @param strFile
	 * @return
	 */
	public static List<AudioPicturePacket> readXML(String strFile) {
		List<AudioPicturePacket> audioPicturePacket = new ArrayList<AudioPicturePacket>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// A missing file throws here and ends in the catch below, giving an empty list.
			FileInputStream inStream = new FileInputStream(strFile);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc;
			try {
				doc = builder.parse(inStream);
			} finally {
				inStream.close();
			}

			Element element = doc.getDocumentElement();
			// getElementsByTagName matches packet elements at any depth, in document order.
			NodeList packets = element.getElementsByTagName("packet");
			for (int i = 0; i < packets.getLength(); i++) {
				AudioPicturePacket packet = new AudioPicturePacket();
				Element el = (Element) packets.item(i);
				NodeList childsNodes = el.getChildNodes();
				for (int j = 0; j < childsNodes.getLength(); j++) {
					Node node = childsNodes.item(j);
					// Only direct element children of packet are examined; whitespace text nodes
					// between tags are skipped by this type check.
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element childNode = (Element) node;
						if ("audio".equals(childNode.getNodeName())) {
							// An empty audio element has no first child, so this throws. The catch
							// then stops parsing, and the packets completed so far are returned
							// without the current one.
							packet.setAudioFile(childNode.getFirstChild()
									.getNodeValue());
						} else if ("images".equals(childNode.getNodeName())) {
							NodeList imgNodes = node.getChildNodes();
							for (int h = 0; h < imgNodes.getLength(); h++) {
								Node imgNode = imgNodes.item(h);
								if (imgNode.getNodeType() == Node.ELEMENT_NODE) {
									Element imgChild = (Element) imgNode;
									if ("image"
											.equals(imgChild.getNodeName())) {
										ImageOrder imgOrder = new ImageOrder();
										imgOrder.mImageFile = imgChild
												.getFirstChild().getNodeValue();
										packet.insertImage(imgOrder);
									}
								}
							}

						}
					}
				}
				audioPicturePacket.add(packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioPicturePacket;
	}
}
