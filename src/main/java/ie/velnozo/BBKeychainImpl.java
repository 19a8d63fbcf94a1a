/*
 * Keeps string values under string keys in one private Android preferences file, through three
 * static methods that forward to a single shared instance. Each call fetches the context from
 * Cocos2dxHelper. With no context, reads give an empty string, and writes or removals return false
 * without touching storage.
 */
package ie.velnozo;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Stores strings in the "boon.settings" preferences file.
 */
public class BBKeychainImpl
{
	/**
	 * The instance holds no state. The preference file is looked up again on every call.
	 */
	private static BBKeychainImpl sharedKeychainImpl = new BBKeychainImpl();
	private static final String SHARED_PREFERENCE_NAME = "boon.settings";
	
	public static String getStringForKey(String key)
	{
		return BBKeychainImpl.sharedKeychainImpl.instanceGetStringForKey(key);
	}
	
	public static boolean setStringForKey(String key, String value)
	{
		return BBKeychainImpl.sharedKeychainImpl.instanceSetStringForKey(key, value);
	}
	
	public static boolean removeStringForKey(String key)
	{
		return BBKeychainImpl.sharedKeychainImpl.instanceRemoveStringForKey(key);
	}
	
	private String instanceGetStringForKey(String key)
	{
		final Context context = Cocos2dxHelper.getContext();
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			// A missing key and a stored empty string both come back as "", so callers cannot tell
			// them apart.
			return settings.getString(key, "");
		}
		return "";
	}
	
	private boolean instanceRemoveStringForKey(String key)
	{
		final Context context = Cocos2dxHelper.getContext();
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			// commit writes to disk before returning, so a read straight after sees the removal.
			editor.commit();
			return true;
		}
		return false;
	}

	private boolean instanceSetStringForKey(String key, String value)
	{
		final Context context = Cocos2dxHelper.getContext();
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
			// The result of commit is not checked here, so true means a context was found and the
			// edit was attempted.
			return true;
		}
		return false;
	}
}
