/*
 * Wraps a string-to-string HashMap, letting a caller add pairs, list or count the keys, and fetch
 * a value, with an empty string returned when the key is absent.
 */
package ie.velnozo.amazon;

import java.util.HashMap;
import java.util.Map;

public class HashMapContainer {

    private HashMap<String, String> mContentsMap = new HashMap<String, String>();

    public HashMapContainer() {
    }

    public void addStringValue(String key, String value) {
        mContentsMap.put(key, value);
    }

    public Map<String, String> getContentsMap() {
        return this.mContentsMap;
    }

    public String[] getKeys() {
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

    /**
     * Stores the caller's map itself rather than a copy, so later changes on either side are
     * shared.
     */
    public void setContentsMap(HashMap<String, String> contentsMap) {
        this.mContentsMap = contentsMap;
    }
}
