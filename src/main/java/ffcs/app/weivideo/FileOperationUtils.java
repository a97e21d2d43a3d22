/*
 * Static helpers for the app: saving and copying files, checking connectivity, downloading and
 * uploading on background threads that report through a Handler, posting a URL-encoded form,
 * decoding size-limited thumbnails, and finding the app's folders on external storage.
 * AsynDownloadFile and AsynUploadFile each start a new Thread and talk back only by Message, so a
 * caller's Handler switches on what and reads arg1 or obj. Every thumbnail loader decodes twice:
 * first bounds only, then pixels with a sample size from ComputeSampleSize that keeps the pixel
 * count near maxWidth * maxHeight. The temp and frame folder getters go through getWeiVideoFolder,
 * so the base folder is created before its child.
 */
package ffcs.app.weivideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileOperationUtils {

	/**
	 * Message.what codes sent by AsynDownloadFile; the two size codes carry a byte count in arg1
	 * and the error code carries the exception message in obj.
	 */
	public static final int FILE_OPERATION_UTILS_DOWNLOAD_FILE_TOTAL_SIZE = 101;
	public static final int FILE_OPERATION_UTILS_DOWNLOAD_FILE_CURRENT_SIZE = 102;
	public static final int FILE_OPERATION_UTILS_DOWNLOAD_FILE_STATUS_OK = 103;
	public static final int FILE_OPERATION_UTILS_DOWNLOAD_FILE_STATUS_ERROR = 104;
	
	/**
	 * Message.what codes sent by AsynUploadFile, with the same arg1 and obj use as the download
	 * codes; the upload sends none of them when its handler is null.
	 */
	public static final int FILE_OPERATION_UTILS_UPLOAD_FILE_TOTAL_SIZE = 201;
	public static final int FILE_OPERATION_UTILS_UPLOAD_FILE_CURRENT_SIZE = 202;
	public static final int FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_OK = 203;
	public static final int FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_ERROR = 204;

	/**
	 * Writes the whole buffer to strDest, replacing any existing file. Null arguments are ignored,
	 * and errors are only logged; the file is closed either way.
	 */
	public static void FileSave(String strDest, ByteArrayOutputStream fileByteOutputStream) {

		if (null == strDest || null == fileByteOutputStream) {
			return;
		}

		try {
			byte[] data = fileByteOutputStream.toByteArray();

			File f = new File(strDest);
			// If the parent folder does not exist this constructor throws, the catch prints it,
			// and nothing is written.
			FileOutputStream fstream = new FileOutputStream(f);
			try {
				fstream.write(data);
				fstream.flush();
			} finally {
				fstream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies strSrc to strDest in 1 KB chunks, creating or truncating the destination; null paths
	 * return at once, and I/O errors are printed and swallowed, so the caller gets no sign that a
	 * copy failed.
	 */
	public static void FileCopy(String strSrc, String strDest) {

		if (null == strSrc || null == strDest) {
			return;
		}

		try {
			byte[] buffer = new byte[1024];
			FileInputStream fstream = new FileInputStream(strSrc);

			File f = new File(strDest);
			FileOutputStream fileOutputStream = new FileOutputStream(f);

			// read returns -1 at end of file; a short final read writes only nbytes, so a
			// 2500-byte source is copied as 1024, 1024 and 452 bytes.
			while (true) {
				int nbytes = fstream.read(buffer);

				if (nbytes == -1) {
					break;
				}

				fileOutputStream.write(buffer, 0, nbytes);
			}

			fileOutputStream.flush();
			fileOutputStream.close();
			fstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every network the ConnectivityManager knows and returns true at the first one in the
	 * CONNECTED state; false when the service or its list is null or nothing is connected.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			// 如果存在网络连接
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same scan as isNetworkAvailable, but a connected network counts only if its type is
	 * TYPE_WIFI, so a device on mobile data alone gets false.
	 */
	public static boolean isWifiNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			// 如果存在网络连接
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED && info[i].getType() == ConnectivityManager.TYPE_WIFI) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Results are reported to handle in this order: the total size, then the running byte count
	 * after each 512-byte chunk, then the OK status; a failure, a status other than 200 included,
	 * sends the error status with the message in obj instead. handle must not be null.
	 */
	public static void AsynDownloadFile(final Handler handle, final String remoteFilePath, final String saveFilePath) {

		// The caller returns at once; every result reaches the Handler from this worker thread,
		// and the Handler handles it on its own looper thread.
		new Thread(new Runnable() {
			public void run() {
				try {

					URL url = new URL(remoteFilePath);
					// openConnection does not connect yet; getResponseCode below sends the GET and
					// reads the status.
					HttpURLConnection http = (HttpURLConnection) url.openConnection();

					// Any status other than 200 is reported as an error, like a failed transfer.
					if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException(http.getResponseMessage());
					}

					Message msg = new Message();
					msg.what = FILE_OPERATION_UTILS_DOWNLOAD_FILE_TOTAL_SIZE;
					// getContentLength is -1 when the server sends no length, so receivers must
					// not assume arg1 is a positive total.
					msg.arg1 = http.getContentLength();
					handle.sendMessage(msg);

					InputStream is = http.getInputStream();
					{
						File file = new File(saveFilePath);
						FileOutputStream fileOutputStream = new FileOutputStream(file);

						int byteread = 0; // 读取的字节数
						int nHasDownloadSize = 0;
						byte[] buffer = new byte[512];
						// Each pass sends the running total, not the chunk size: a 1300-byte body
						// read in full chunks reports 512, 1024, then 1300, though read may return
						// fewer bytes per call and so send more messages.
						while ((byteread = is.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, byteread);
							nHasDownloadSize += byteread;
							Message temp = new Message();
							temp.what = FILE_OPERATION_UTILS_DOWNLOAD_FILE_CURRENT_SIZE;
							temp.arg1 = nHasDownloadSize;
							handle.sendMessage(temp);
						}
						fileOutputStream.flush();
						fileOutputStream.close();
						is.close();

						// A sent Message belongs to the handler, so the end gets a new one.
						msg = new Message();
						msg.what = FILE_OPERATION_UTILS_DOWNLOAD_FILE_STATUS_OK;
						handle.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Message temp = new Message();
					temp.what = FILE_OPERATION_UTILS_DOWNLOAD_FILE_STATUS_ERROR;
					temp.obj = e.getMessage();
					handle.sendMessage(temp);
				}
			}
		}).start();
	}

	/**
	 * Passes localFilePath and a sibling .flv path to UtilsTools.videoConvert, uploads whatever is
	 * at the .flv path as one multipart part named file, then deletes it; for example
	 * /sd/a/clip.mp4 gives /sd/a/clip.flv, sent as clip.flv. handle may be null, in which case no
	 * message is sent.
	 */
	public static void AsynUploadFile(final Handler handle, final String remoteFilePath, final String localFilePath) {

		new Thread(new Runnable() {
			public void run() {
				try {

					String end = "\r\n";
					String twoHyphens = "--";
					// The same boundary is declared in the Content-Type header and written before
					// the part; the closing line adds a trailing -- after it to end the body.
					String boundary = "*****";

					// localFilePath must contain a dot: with none, lastIndexOf gives -1, substring
					// throws an unchecked exception that the IOException catch does not take, and
					// no status message is sent.
					String strFilePath = localFilePath.substring(0, localFilePath.lastIndexOf(".")) + ".flv";
					File file = new File(strFilePath);
					// Removing an old .flv first means the size and bytes sent below come only
					// from what videoConvert writes.
					if (file.exists()) {
						file.delete();
					}

					UtilsTools.getInstance().videoConvert(localFilePath, strFilePath);
					String fileName = strFilePath.substring(strFilePath.lastIndexOf("/") + 1);

					if (null != handle) {
						Message temp = new Message();
						temp.what = FILE_OPERATION_UTILS_UPLOAD_FILE_TOTAL_SIZE;
						// Read after conversion; length is 0 when no file exists at that path, and
						// the long is cast to int to fit arg1.
						temp.arg1 = (int) file.length();
						handle.sendMessage(temp);
					}

					URL url = new URL(remoteFilePath);

					HttpURLConnection con = (HttpURLConnection) url.openConnection();

					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

					// Getting the output stream commits the request, so every header and the POST
					// method must be set before this line.
					DataOutputStream ds = new DataOutputStream(con.getOutputStream());
					ds.writeBytes(twoHyphens + boundary + end);
					ds.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + end);
					// The blank line ends the part headers; the raw file bytes follow at once with
					// no encoding.
					ds.writeBytes(end);

					FileInputStream fStream = new FileInputStream(strFilePath);
					int bufferSize = 512;
					byte[] buffer = new byte[bufferSize];
					int currentSize = 0;
					while (true) {
						int nbytes = fStream.read(buffer);
						if (nbytes == -1) {
							break;
						} else {
							// Progress counts file bytes only, not the multipart framing written
							// around them.
							ds.write(buffer, 0, nbytes);
							currentSize += nbytes;

							if (null != handle) {
								Message temp = new Message();
								temp.what = FILE_OPERATION_UTILS_UPLOAD_FILE_CURRENT_SIZE;
								temp.arg1 = currentSize;
								handle.sendMessage(temp);
							}
						}
					}

					ds.writeBytes(end);
					// Boundary followed by -- marks the last part, so the server stops parsing
					// here.
					ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

					fStream.close();
					ds.flush();

					// Forces the request to finish and the status to be read before the reply body
					// is opened.
					con.getResponseCode();

					// For an error status getInputStream throws an IOException, which goes to the
					// catch and sends the error code instead of OK.
					InputStream is = con.getInputStream();
					int ch;
					StringBuffer b = new StringBuffer();
					while ((ch = is.read()) != -1) {
						b.append((char) ch);
					}
					is.close();

					ds.close();
					con.disconnect();

					// Deleted only on success; after a failure the .flv stays until the next
					// upload of the same name deletes it first.
					if (file.exists()) {
						file.delete();
					}

					if (null != handle) {
						Message temp = new Message();
						temp.what = FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_OK;
						handle.sendMessage(temp);
					}
				} catch (IOException e) {

					if (null != handle) {
						Message temp = new Message();
						temp.what = FILE_OPERATION_UTILS_UPLOAD_FILE_STATUS_ERROR;
						temp.obj = e.getMessage();
						handle.sendMessage(temp);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends the pairs as a URL-encoded POST and returns the reply body as a String, or null when a
	 * protocol or I/O error is caught.
	 */
	public static String PostForm(String url, List<NameValuePair> nameValuePairs) {

		String result = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(p_entity);
			HttpResponse response = httpclient.execute(httppost);

			// 获取返回信息
			InputStream is = response.getEntity().getContent();
			int ch;
			StringBuffer b = new StringBuffer();
			// Each byte is appended as one char with no charset decoding, so multi-byte text such
			// as UTF-8 is not reassembled.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}

			result = b.toString();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the connection and with it the response stream.
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Bounds-only decode fills outWidth and outHeight without pixels, then the real decode uses
	 * the sample size. Example with a 2000x1500 image and 400x300 limits: the ratio is
	 * ceil(sqrt(3000000 / 120000)) = 5, rounded up to 8, giving a bitmap about 250 pixels wide.
	 */
	public static Bitmap GetThumbnailImage(byte[] buffer, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
		opts.inSampleSize = ComputeSampleSize(opts, -1, maxWidth * maxHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
	}

	/**
	 * Samples down like the other loaders, then stretches to exactly perfectWidth by perfectHeight
	 * without keeping the aspect ratio; returns null when the file cannot be decoded.
	 */
	public static Bitmap GetThumbnailImage(String filePath, int maxWidth, int maxHeight, int perfectWidth, int perfectHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = ComputeSampleSize(opts, -1, maxWidth * maxHeight);
		opts.inJustDecodeBounds = false;
		// Decoded mutable, so createBitmap below always makes a new bitmap (never hands back temp,
		// which is recycled) and callers can draw on the result.
		opts.inMutable = true;
		
		Bitmap temp = BitmapFactory.decodeFile(filePath, opts);
		if (temp == null) {
			return null;
		}

		int width = temp.getWidth();
		int height = temp.getHeight();
		// Example: a 500x250 decode with a 100x100 target scales by 0.2 and 0.4, so the result is
		// 100x100 and the image is squashed vertically.
		float scaleWidth = ((float) perfectWidth) / width;
		float scaleHeight = ((float) perfectHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);
		temp.recycle();
		return bitmap;
	}
	
	/**
	 * Samples down, cuts the largest centered square, then scales that square to perfectSize on
	 * each side; returns null when the file cannot be decoded.
	 */
	public static Bitmap GetThumbnailImage(String filePath, int maxWidth, int maxHeight, int perfectSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = ComputeSampleSize(opts, -1, maxWidth * maxHeight);
		opts.inJustDecodeBounds = false;
		// Decoded mutable, so createBitmap below always makes a new bitmap (never hands back temp,
		// which is recycled) and callers can draw on the result.
		opts.inMutable = true;
		
		Bitmap temp = BitmapFactory.decodeFile(filePath, opts);
		if (temp == null) {
			return null;
		}

		int width = temp.getWidth();
		int height = temp.getHeight();
		
		// crop the image to a centered square
		Bitmap bitmapTemp = null;
		if (width > height) {
			// cut left right
			int delta = width - height;
			width -= delta;
			bitmapTemp = Bitmap.createBitmap(temp, delta/2, 0, width, height);
		} else if (width < height) {
			// cut up down
			int delta = height - width;
			height -= delta;
			bitmapTemp = Bitmap.createBitmap(temp, 0, delta/2, width, height);
		}
		
		// width and height are equal on every path by now, so both scale factors match and the
		// square is not distorted.
		float scaleWidth = ((float) perfectSize) / width;
		float scaleHeight = ((float) perfectSize) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap bitmap = null;
		// A square decode skips cropping and is scaled straight from temp.
		if (bitmapTemp == null) {
			bitmap = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);
		} else {
			bitmap = Bitmap.createBitmap(bitmapTemp, 0, 0, width, height, matrix, true);
		}
		
		// Both intermediate bitmaps are released once the scaled copy has been made from them.
		if (null != temp) {
			temp.recycle();
		}
		
		if (null != bitmapTemp) {
			bitmapTemp.recycle();
		}
		
		return bitmap;
	}
	
	/**
	 * Returns the sampled decode with no crop or resize, or null when the file cannot be decoded.
	 */
	public static Bitmap GetThumbnailImage(String filePath, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = ComputeSampleSize(opts, -1, maxWidth * maxHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, opts);
	}

	/**
	 * Rounds the raw ratio up to a power of two when it is 8 or less, otherwise up to a multiple
	 * of 8: 3 becomes 4, 8 stays 8, 9 becomes 16, 17 becomes 24.
	 */
	private static int ComputeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = ComputeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Both limits use -1 for none; every caller here passes -1 for minSideLength, so upperBound is
	 * 128 and the result is always lowerBound.
	 */
	private static int ComputeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// Smallest whole ratio whose square brings the pixel count down to maxNumOfPixels:
		// 2000x1500 into 120000 gives ceil(5.0) = 5.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

		// Largest ratio that still leaves both sides at least minSideLength long, or 128 when
		// there is no side limit.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Returns the app folder on external storage with a trailing slash, creating it when absent;
	 * mkdir's result is not checked, so the path comes back whether or not the folder exists.
	 */
	public static String getWeiVideoFolder() {

		String path = Environment.getExternalStorageDirectory() + "/weivideo/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}

		return path;
	}
	
	/**
	 * A hidden folder inside the app folder; calling getWeiVideoFolder first makes the parent
	 * exist, which mkdir needs because it creates only one level.
	 */
	public static String getWeiVideoTempFolder() {

		String path = FileOperationUtils.getWeiVideoFolder() + ".temp/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}

		return path;
	}
	
	/**
	 * Hidden folder for frame data, created the same way as the temp folder.
	 */
	public static String getVideoFrameFolder(){
		String path = FileOperationUtils.getWeiVideoFolder() + ".sysdata/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		
		return path;
	}

	/**
	 * Deletes each entry in the temp folder; File.delete does not remove a non-empty subfolder,
	 * and a null listing throws a NullPointerException that the catch absorbs.
	 */
	public static void deleteTempFiles() {

		try {
			File fileTemp = new File(FileOperationUtils.getWeiVideoTempFolder());
			File[] fileList = fileTemp.listFiles();
			int nTotalCount = fileList.length;
			for (int i = 0; i < nTotalCount; ++i) {
				fileList[i].delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
