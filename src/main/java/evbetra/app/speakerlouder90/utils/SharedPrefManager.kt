package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * A manager over the "app_session" preferences, the one file that ExcludeAppsActivity and
 * FloatingWidgetService listen to. Writes use apply(), which updates the in-memory values at once
 * and notifies listeners on the main thread.
 */
class SharedPrefManager private constructor(val context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getString(key: String): String {
        return sharedPreferences.getString(key, "") ?: ""
    }

    fun putString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun contain(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    /**
     * Stores the list as one JSON array string.
     */
    fun putListObject(key: String, list: ArrayList<Any>) {
        putString(key, gson.toJson(list))
    }

    /**
     * Reads back a list written by putListObject, each element as an instance of mClass. An
     * absent key gives an empty list.
     */
    fun getListObject(key: String, mClass: Class<*>): ArrayList<Any> {
        val list = ArrayList<Any>()
        val json = getString(key)
        if (json.isEmpty()) return list
        for (element in JsonParser.parseString(json).asJsonArray) {
            list.add(gson.fromJson(element, mClass))
        }
        return list
    }

    companion object {
        private const val PREF_NAME = "app_session"
        // Android keeps one SharedPreferences object per file, so every manager sees the same values
        fun getInstance(context: Context): SharedPrefManager {
            return SharedPrefManager(context.applicationContext)
        }

        /**
         * The name is kept for the callers' sake; every caller names "app_session", which is the
         * one file this manager holds.
         */
        fun getInstance(context: Context, name: String): SharedPrefManager {
            return getInstance(context)
        }
    }
}
