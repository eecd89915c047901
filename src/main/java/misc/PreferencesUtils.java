/*
 * Stores and reads single values in private SharedPreferences files. The runtime class of the
 * value, or of the default, chooses which typed put or get call is made. The Class overloads name
 * the file after the class's simple name and delegate to the String versions, so both overloads
 * reach the same file when the names match.
 */
package misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;

public class PreferencesUtils {


    public static boolean set(final Context context, Class<?> file, final String Key, final Object value){
        return set(context, file.getSimpleName(), Key, value);
    }

    public static boolean set(final Context context, String Preferences_file, final String Key, final Object value){
        boolean returnVal = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(Preferences_file, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            // Supported types are Integer, Float, Boolean, Long and String. Any other value, such
            // as a Double, returns false without writing, and a null value makes getClass throw,
            // which the catch below turns into false.
            if (Integer.class.isAssignableFrom(value.getClass()))
                edit.putInt(Key, (Integer)value);

            else if (Float.class.isAssignableFrom(value.getClass()))
                edit.putFloat(Key, (Float) value);

            else if (Boolean.class.isAssignableFrom(value.getClass()))
                edit.putBoolean(Key, (Boolean)value);

            else if (Long.class.isAssignableFrom(value.getClass()))
                edit.putLong(Key, (Long) value);

            else if (String.class.isAssignableFrom(value.getClass()))
                edit.putString(Key, (String) value);

            else
                return false;

            // commit writes synchronously and reports whether the write succeeded.
            returnVal = edit.commit();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return returnVal;
    }

    public static Object get(Context context, Class<?> file, final String Key, final Object defaultValue){
        return get(context, file.getSimpleName(), Key, defaultValue);
    }

    public static Object get(final Context context, String Preference_file ,String Key, final Object defaultValue){

        // An enum default returns the stored String or the default's name, not an enum constant. A
        // Parcelable default returns the stored String if the key exists and otherwise the default
        // itself. Any other type returns null.
        SharedPreferences prefs = context.getSharedPreferences(Preference_file, Context.MODE_PRIVATE);
        Object ReturnValue;

        // The class of the default picks the getter, so it must match how the key was stored;
        // SharedPreferences throws ClassCastException when the key holds another type. A null
        // default throws here.
        if (Integer.class.isAssignableFrom(defaultValue.getClass()))
            ReturnValue = prefs.getInt(Key, (Integer) defaultValue);

        else if (Float.class.isAssignableFrom(defaultValue.getClass()))
            ReturnValue = prefs.getFloat(Key, (Float) defaultValue);

        else if (Long.class.isAssignableFrom(defaultValue.getClass()))
            ReturnValue = prefs.getLong(Key, (Long)defaultValue);

        else if (Boolean.class.isAssignableFrom(defaultValue.getClass()))
            ReturnValue = prefs.getBoolean(Key, (Boolean) defaultValue);

        else if (defaultValue.getClass().isEnum())
            ReturnValue = prefs.getString(Key, ((Enum)defaultValue).name());

        else if (String.class.isAssignableFrom(defaultValue.getClass()))
            ReturnValue = prefs.getString(Key, (String) defaultValue);

        else if (Parcelable.class.isAssignableFrom(defaultValue.getClass()))
            ReturnValue = prefs.contains(Key) ? prefs.getString(Key, null) : defaultValue;

        else
            ReturnValue = null;

        return ReturnValue;

    }


    public static void clear(Context context, Class<?> file, final String Key){

        String Preference_file = file.getSimpleName();

        SharedPreferences prefs = context.getSharedPreferences(Preference_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit;
        edit = prefs.edit();
        edit.remove(Key);
        // apply writes asynchronously, unlike the commit used by set, so clear reports no result.
        edit.apply();

    }

}
