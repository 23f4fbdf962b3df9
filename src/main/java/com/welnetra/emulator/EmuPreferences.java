/*
 * Static helpers over the app's default SharedPreferences. Booleans and strings are stored
 * natively, while ints and floats are stored as strings and parsed on read, so a key written by
 * setDefInt or setDefFloat must be read back with getInt or getFloat. The setDef methods write
 * only when the key is absent, so user choices survive being called again at every startup.
 */
package com.welnetra.emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EmuPreferences
{
	public static boolean getBoolean(Context ctx, String id, boolean default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(id, default_val);
	}
	public static float getFloat(Context ctx, String id, float default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default goes through the same string path, and a stored value that is not a number
		// makes Float.parseFloat throw NumberFormatException.
		return Float.parseFloat(prefs.getString(id, "" + default_val));
	}
	public static int getInt(Context ctx, String id, int default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A stored string that is not an integer, such as "1.5", makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(prefs.getString(id, "" + default_val));
	}
	public static String getString(Context ctx, String id, String default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(id, default_val);
	}
	public static boolean contains(Context ctx, String id)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.contains(id);
	}
	public static void setDefBoolean(Context ctx, String id, boolean default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so the default is visible to reads made right after this
		// returns.
		if(prefs.contains(id) == false)
			prefs.edit().putBoolean(id, default_val).commit();
	}
	public static void setDefFloat(Context ctx, String id, float default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(prefs.contains(id) == false)
			prefs.edit().putString(id, "" + default_val).commit();
	}
	public static void setDefInt(Context ctx, String id, int default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(prefs.contains(id) == false)
			prefs.edit().putString(id, "" + default_val).commit();
	}
	public static void setDefString(Context ctx, String id, String default_val)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(prefs.contains(id) == false)
			prefs.edit().putString(id, default_val).commit();
	}
}
