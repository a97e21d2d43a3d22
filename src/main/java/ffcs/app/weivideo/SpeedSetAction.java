/*
 * Reads and writes the three speed values as ints in a private SharedPreferences file whose name
 * each caller passes in, under the keys lowSpeed, midSpeed and highSpeed. The getters fall back to
 * 200, 100 and 25 when a key is missing, the same bases SetActivity uses, so a fresh install shows
 * every slider at position 0.
 */
package ffcs.app.weivideo;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeedSetAction extends BaseAction {

	private Context mContext = null;

	public SpeedSetAction(Context pContext) {
		mContext = pContext;
	}

	@Override
	protected int doAction() {
		return super.doAction();
	}

	/**
	 * Stores the three speeds in one commit so readers never see a partial update.
	 */
	public void saveSpeedSet(String pref_name, int lowSpeed, int midSpeed,
			int highSpeed)
	{
		SharedPreferences setting = mContext.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("lowSpeed", lowSpeed);
		editor.putInt("midSpeed", midSpeed);
		editor.putInt("highSpeed", highSpeed);
		// commit writes to storage before returning, so callers should keep it off the UI thread,
		// as SetActivity's task does; its boolean result is not checked.
		editor.commit();
	}

	public int getLowSpeed(String pref_name)
	{
		SharedPreferences setting = mContext.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
		return setting.getInt("lowSpeed", 200);
	}
	
	public int getMidSpeed(String pref_name)
	{
		SharedPreferences setting = mContext.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
		return setting.getInt("midSpeed", 100);
	}
	
	public int getHighSpeed(String pref_name)
	{
		SharedPreferences setting = mContext.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
		return setting.getInt("highSpeed", 25);
	}
}
