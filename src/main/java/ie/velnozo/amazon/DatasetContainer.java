/*
 * Keeps string key-value pairs in a HashMap. A caller can add pairs, read the keys as an array,
 * count them and look each one up, and gets an empty string for a key that is absent.
 */
package ie.velnozo.amazon;

import java.util.HashMap;
import java.util.Map;

public class DatasetContainer {

    private HashMap<String, String> mContentsMap = new HashMap<String, String>();

    public DatasetContainer() {
    }

    public void addStringValue(String key, String value) {
        mContentsMap.put(key, value);
    }

    public Map<String, String> getContentsMap() {
        return this.mContentsMap;
    }

    public String[] getKeys() {
        // Keys come out in HashMap iteration order, which need not match insertion order.
        String[] keys = new String[mContentsMap.keySet().size()];
        mContentsMap.keySet().toArray(keys);
        return keys;
    }

    public int getKeysSize() {
        return mContentsMap.keySet().size();
    }

    public String getValue(String key) {
        if (mContentsMap.containsKey(key)) {
            return mContentsMap.get(key);
        } else {
            return "";
        }
    }

    public void setContentsMap(HashMap<String, String> contentsMap) {
        this.mContentsMap = contentsMap;
    }
}
