/*
 * Saves and reads the recorded and composed video width and height, plus a video path, in a
 * private SharedPreferences file whose name each caller passes in, so different names keep
 * separate settings. Each method opens the preferences by that name again, and the writes use
 * commit, which saves synchronously. Reads fall back to 160 by 240 and a null path.
 */
package ffcs.app.weivideo;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoSetAction extends BaseAction {
	//录制视频、合成视频尺寸设置
	private Context mContext = null;
	
	public VideoSetAction (Context pContext){
		mContext = pContext;
	}
	
	@Override
	protected int doAction() {
		return super.doAction();
	}
	
	public void saveVideoSet(String pref_name,int width,int height){
		
		SharedPreferences setting = mContext.getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("width", width);
		editor.putInt("height", height);
        editor.commit();
	}
	
	public int getVideoWidth(String pref_name){
		SharedPreferences setting = mContext.getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		// 160 is returned when no width has been saved under this preference name.
		return setting.getInt("width", 160);
	}
	
	public int getVideoHeight(String pref_name){
		SharedPreferences setting = mContext.getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		return setting.getInt("height", 240);
	}
	
	public String getVideoPath(String pref_name){
		SharedPreferences setting = mContext.getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		return setting.getString("videopath", null);
	}
	
	public void setVideoPath(String pref_name,String path){
		SharedPreferences setting = mContext.getSharedPreferences(pref_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("videopath", path);
        editor.commit();
	}
}
