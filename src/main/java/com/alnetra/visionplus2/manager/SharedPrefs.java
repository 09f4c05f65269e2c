package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All helpers share one private preferences file named after the package. Each put writes
 * synchronously and returns the result of commit().
 */
public class SharedPrefs
{
	//This class implements helper functions to manage shared preferences/variables.

	/**
	 * Gets the SharedPreferences instance named after the application package.
	 *
	 * @param context
	 * @return SharedPreferences
	 */
    public static SharedPreferences getPrefs(Context context) {
		// 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * getBoolean2();
	 * 
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be retrieved from SharedPreferences
	 * @param defVal Taking in an already determined default value in case value doesn't exist in SharedPreferences
	 * @return A Boolean value returned if it exists in SharedPreferences.
	 */
	public static boolean getBoolean2(Context context, String key, boolean defVal)
	{
		// Each getter returns defVal only when the key is absent. A key stored with another type
		// makes SharedPreferences throw ClassCastException instead.
		return getPrefs(context).getBoolean(key, defVal);
	}

	/**
	 * getFloat2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be retrieved from SharedPreferences
	 * @param defVal Taking in an already determined default value in case value doesn't exist in SharedPreferences
	 * @return A Float value returned if it exists in SharedPreferences.
	 */
	public static float getFloat2(Context context, String key, float defVal)
	{
		return getPrefs(context).getFloat(key, defVal);
	}

	/**
	 * getInt2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be retrieved from SharedPreferences
	 * @param defVal Taking in an already determined default value in case value doesn't exist in SharedPreferences
	 * @return An Integer value returned if it exists in SharedPreferences.
	 */
	public static int getInt2(Context context, String key, int defVal)
	{
		return getPrefs(context).getInt(key, defVal);
	}

	/**
	 * getLong2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be retrieved from SharedPreferences
	 * @param defVal Taking in an already determined default value in case value doesn't exist in SharedPreferences
	 * @return A Long value returned if it exists in SharedPreferences.
	 */
	public static long getLong2(Context context, String key, long defVal)
	{
		return getPrefs(context).getLong(key, defVal);
	}

	/**
	 * getString2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be retrieved from SharedPreferences
	 * @param defVal Taking in an already determined default value in case value doesn't exist in SharedPreferences
	 * @return A String value returned if it exists in SharedPreferences.
	 */
	public static String getString2(Context context, String key, String defVal)
	{
		// Returns defVal, which may be null, when the key is absent.
		return getPrefs(context).getString(key, defVal);
	}
	
	/**
	 *putBoolean2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be set to SharedPreferences
	 * @param value Input variable to determine what value to be put to SharedPreferences
	 */
	public static boolean putBoolean2(Context context, String key, boolean value)
	{
		// commit() blocks until the write finishes and returns false on failure, so callers can
		// check success.
		return getPrefs(context).edit().putBoolean(key, value).commit();
	}
	
	/**
	 *putFloat2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be set to SharedPreferences
	 * @param value Input variable to determine what value to be put to SharedPreferences
	 */
	public static boolean putFloat2(Context context, String key, float value)
	{
		return getPrefs(context).edit().putFloat(key, value).commit();
	}

	/**
	 *putInt2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be set to SharedPreferences
	 * @param value Input variable to determine what value to be put to SharedPreferences
	 */
	public static boolean putInt2(Context context, String key, int value)
	{
		return getPrefs(context).edit().putInt(key, value).commit();
	}

	/**
	 *putLong2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be set to SharedPreferences
	 * @param value Input variable to determine what value to be put to SharedPreferences
	 */
	public static boolean putLong2(Context context, String key, long value)
	{
		return getPrefs(context).edit().putLong(key, value).commit();
	}

	/**
	 *putString2();
	 *
	 * @param context The context that we're working with.
	 * @param key Input variable to determine what type of data to be set to SharedPreferences
	 * @param value Input variable to determine what data to be put to SharedPreferences
	 */
	public static boolean putString2(Context context, String key, String value)
	{
		return getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Removes every key in the file, including those written by other parts of the app.
	 */
	public static boolean clearAll(Context context)
	{
		return getPrefs(context).edit().clear().commit();
	}

	public static boolean putDouble(Context context, String key, double value)
	{
		// The double is kept as its 64-bit pattern in a long slot; for example 1.0 is stored as
		// 0x3FF0000000000000. Read it only with getDouble(), because getLong2() returns the raw
		// bits.
		return getPrefs(context).edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
	}

	public static double getDouble(Context context, String key, double defValue)
	{
		// The default is converted to bits the same way, so a missing key returns defValue
		// unchanged.
		return Double.longBitsToDouble(getPrefs(context).getLong(key,  Double.doubleToLongBits(defValue)));
	}
}
