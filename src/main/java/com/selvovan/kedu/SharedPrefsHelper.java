/*
 * Reads, writes and removes entries in one private SharedPreferences file, "share_ziguan_data".
 * The typed accessor is picked from the simple class name of the value passed in. Both reading and
 * writing handle only String, Integer, Boolean, Float and Long values.
 */
package com.selvovan.kedu;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
    public static Object getPreference(Context context, String key, Object defaultObj) {
        // The default's type picks the getter, so a default of 0 reads an int and 0L reads a long;
        // a null default throws here.
        String type = defaultObj.getClass().getSimpleName();
        SharedPreferences settings = context.getSharedPreferences(
                "share_ziguan_data", Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return settings.getString(key, (String) defaultObj);
        }
        else if ("Integer".equals(type)) {
            return settings.getInt(key, (Integer) defaultObj);
        }
        else if ("Boolean".equals(type)) {
            return settings.getBoolean(key, (Boolean) defaultObj);
        }
        else if ("Float".equals(type)) {
            return settings.getFloat(key, (Float) defaultObj);
        }
        else if ("Long".equals(type)) {
            return settings.getLong(key, (Long) defaultObj);
        }

        // Any other default type, such as Double, returns null instead of the default.
        return null;
    }

    public static void removePreference(Context context,String name) {

        SharedPreferences settings = context.getSharedPreferences(
                "share_ziguan_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void putPreference(Context context, String key, Object obj) {

        String type = obj.getClass().getSimpleName();
        SharedPreferences settings = context.getSharedPreferences(
                "share_ziguan_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) obj);
        }
        else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer)obj);
        }
        else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) obj);
        }
        else if ("Float".equals(type)) {
            editor.putFloat(key, (Float)obj);
        }
        else if ("Long".equals(type)) {
            editor.putLong(key, (Long)obj);
        }

        // For a type outside the list nothing is put, so this commit writes no change.
        editor.commit();
    }
}
