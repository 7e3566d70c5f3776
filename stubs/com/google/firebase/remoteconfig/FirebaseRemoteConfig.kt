// Stand-in for the Firebase Remote Config SDK (not served here): there is no config server, so
// fetchAndActivate completes unsuccessfully (its listeners still run) and the getters answer from
// the defaults XML that setDefaultsAsync parsed, or 0 and "" for keys that are not in it.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = LinkedHashMap<String, String>()

    /** Every key with a value, as key to string value. */
    val all: Map<String, String>
        @Synchronized get() = LinkedHashMap(defaults)

    /** Accepted; no fetch ever reaches a server here, so the fetch interval changes nothing. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Task(true)

    /** Reads a defaults XML resource: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = context.resources.getXml(resourceId)
        val parsed = try {
            parseDefaults(parser)
        } finally {
            parser.close()
        }
        synchronized(this) {
            defaults.clear()
            defaults.putAll(parsed)
        }
        return Task(true)
    }

    /** No server to fetch from: the task fails and the active values stay the defaults. */
    fun fetchAndActivate(): Task<Boolean> = Task(false)

    /** The value as a number, or 0 when the key is unknown or its value is not a whole number. */
    @Synchronized
    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    /** The value, or "" when the key is unknown. */
    @Synchronized
    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig(FirebaseApp.requireDefault().context).also { instance = it }

        /** Collects each entry's key and value (both trimmed); an entry without a key is skipped. */
        internal fun parseDefaults(parser: XmlPullParser): Map<String, String> {
            val result = LinkedHashMap<String, String>()
            val key = StringBuilder()
            val value = StringBuilder()
            var text: StringBuilder? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> text = when (parser.name) {
                        "entry" -> {
                            key.setLength(0)
                            value.setLength(0)
                            null
                        }
                        "key" -> key
                        "value" -> value
                        else -> null
                    }
                    XmlPullParser.TEXT -> text?.append(parser.text)
                    XmlPullParser.END_TAG -> {
                        text = null
                        val name = key.trim().toString()
                        if (parser.name == "entry" && name.isNotEmpty()) result[name] = value.trim().toString()
                    }
                }
                event = parser.next()
            }
            return result
        }
    }
}
