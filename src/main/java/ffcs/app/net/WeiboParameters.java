package ffcs.app.net;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a Weibo call, kept in the order they were added.
 */
public class WeiboParameters {

    private List<String> mKeys = new ArrayList<String>();
    private List<String> mValues = new ArrayList<String>();

    /**
     * Keys and values stay in step at the same index. A repeated key is kept twice, not replaced.
     */
    public void add(String key, String value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public int size() {
        return mKeys.size();
    }

    public String getKey(int index) {
        return mKeys.get(index);
    }

    public String getValue(int index) {
        return mValues.get(index);
    }
}
