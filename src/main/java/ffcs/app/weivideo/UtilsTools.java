/*
 * Wraps a native media library behind one shared instance, and each public method passes its
 * arguments unchanged to a matching native method. The libraries load when the class is first
 * initialized. Callers work on voice, audio and video files named by path, and can also use the
 * videoInit, videoInsertFrame and videoSaveAndRelease calls. The Java side keeps no state beyond
 * the instance itself.
 */
package ffcs.app.weivideo;

public class UtilsTools {

	/**
	 * Shared instance set by getInstance; it is public, so other code can read or replace it
	 * directly.
	 */
	public static UtilsTools gUtilsTools = null;
	
	static {
		// Runs once at class initialization, before any native method can be called; the libraries
		// load in this order, and one that cannot be found throws UnsatisfiedLinkError here.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("soundtouch");
		System.loadLibrary("utilstools");
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, as long as
	 * gUtilsTools has not been replaced.
	 */
	public static UtilsTools getInstance() {
		if (gUtilsTools == null) {
			gUtilsTools = new UtilsTools();
		}
		return gUtilsTools;
	}

	public void changeVoice(String inFileName, String outFileName, String paramStr) {
		native_changeVoice(inFileName, outFileName, paramStr);
	}
	
	public void mixVoice(String inFileName1, String inFileName2, String outFileName){
		native_mixVoice(inFileName1, inFileName2, outFileName);
	}
	
	/**
	 * The only wrapper that returns the native result; the others return void, so a failure inside
	 * them is not reported back to the caller.
	 */
	public boolean cutVoice(long start, long end, String inFileName, String outFileName){
		return native_cutVoice( start,  end,  inFileName, outFileName);
	}
	
	public void mixVideo(String inFileName1, String inFileName2, String outFileName){
		native_mixVideo( inFileName1,  inFileName2, outFileName);
	}
	
	public void ffmpegCut(String inFileName, String param, String outFileName){
		native_ffmpegCut(inFileName,param,outFileName);
	}
	
	public void imagesToVideo(String inImageFile, String outFile){
		native_imagesToVideo(inImageFile, outFile);
	}
	
	public void videoConvert(String inFile, String outFile){
		native_convertVideo(inFile,outFile);
	}
	
	public void videoTest(String outFile){
		native_test(outFile);
	}
	
	public void ffmpegInit(){
		
		native_ffmpegInit();
	}
	
	public void videoInit(String inFile, int width, int height){
		native_videoInit(inFile, width, height);
	}
	
	
	/**
	 * buffer and size go to native code as given; nothing here checks size against buffer.length.
	 */
	public void videoInsertFrame(byte[] buffer, int size){
		native_videoInsertFrame(buffer,size);
	}
	
	public void videoSaveAndRelease()
	{
		native_videoSaveAndRelease();
	}

	/**
	 * Implemented in the loaded native libraries and bound to this class by name; being private,
	 * each is reached only through its public wrapper above.
	 */
	private native boolean native_cutVoice(long start, long end, String inFileName, String outFileName);
	private native void native_changeVoice(String inFileName, String outFileName, String paramStr);
	private native void native_mixVoice(String inFileName1, String inFileName2, String outFileName);
	private native void native_mixVideo(String inFileName1, String inFileName2, String outFileName);
	private native void native_ffmpegCut(String inFileName, String param, String outFileName);
	private native void native_imagesToVideo(String inImageFile, String outFile);
	private native void native_convertVideo(String inFile, String outFile);
	private native void native_videoInsertFrame(byte[] buffer, int size);
	private native void native_videoInit(String inFile, int width, int height);
	private native void native_test(String outFile);
	private native void native_videoSaveAndRelease();
	private native void native_ffmpegInit();
	

}
