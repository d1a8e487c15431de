/*
 * Stores and reads int values by key in one private SharedPreferences file, shared by every caller
 * through a single instance.
 */
package quasavo.com.pianolessons.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class SharedPreferencesUtil {
    private static final SharedPreferencesUtil mSharedPreferencesUtil = new SharedPreferencesUtil();
    private static final String FILE_NAME = "PIANO_LESSONS_PREFERENCES";


    private SharedPreferencesUtil() { }
    public static SharedPreferencesUtil getInstance() { return mSharedPreferencesUtil; }

    public void write(@NonNull Context _app, @NonNull String _key, int _val) {
        SharedPreferences data = _app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putInt(_key, _val);
        // apply() updates the in-memory values at once and writes to disk in the background,
        // reporting no failure.
        editor.apply();
    }

    public int read(@NonNull Context _app, @NonNull String _key, int _default) {
        SharedPreferences data = _app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns _default when the key is absent; a non-int value stored under the key makes
        // getInt throw ClassCastException.
        return data.getInt(_key,_default);
    }
}
