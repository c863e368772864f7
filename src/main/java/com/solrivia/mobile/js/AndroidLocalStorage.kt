package com.solrivia.mobile.js

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.solrivia.mobile.js.modules.LocalStorageBase

/**
 * Android shared preferences–backed [LocalStorageBase].
 *
 * Items are stored in the default application [SharedPreferences] under the given key.
 */
internal class AndroidLocalStorage(context: Context) : LocalStorageBase() {
    /**
     * Loaded lazily, so preferences are not read until the first get or set.
     */
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    override suspend fun getItem(key: String): String? = try {
        prefs.getString(key, null)
    } catch (error: ClassCastException) {
        prefs.edit().remove(key).apply()
        null
    }

    override suspend fun setItem(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
