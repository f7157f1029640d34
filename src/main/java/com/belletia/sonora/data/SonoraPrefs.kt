/*
 * Wraps one private preferences file. It holds the login triple, free-form string settings with a
 * caller-given default, a first-launch time written once, and lists stored as Gson JSON. Every
 * read goes to the preferences again, and every write uses apply.
 */
package com.belletia.sonora.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The Sonora client's saved state: the login, AI settings, and the lists it keeps on the device. */
class SonoraPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("sonora", Context.MODE_PRIVATE)
    private val gson = Gson()

    val url: String? get() = prefs.getString("url", null)
    val user: String? get() = prefs.getString("user", null)
    val pass: String? get() = prefs.getString("pass", null)

    fun save(url: String, user: String, pass: String) {
        prefs.edit().putString("url", url).putString("user", user).putString("pass", pass).apply()
    }

    fun clearLogin() {
        prefs.edit().remove("url").remove("user").remove("pass").apply()
    }

    fun string(key: String, default: String): String = prefs.getString(key, null) ?: default

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /** The first launch's time, stored once. */
    fun firstLaunch(now: Long): Long {
        // Only the first call ever stores a time; after that, the stored value is returned
        // whatever now is.
        if (!prefs.contains("first_launch")) prefs.edit().putLong("first_launch", now).apply()
        return prefs.getLong("first_launch", now)
    }

    /**
     * T is erased at runtime, so the List<type> token is built from the Class passed in. A missing
     * key reads as "[]", and unparseable JSON gives an empty list.
     */
    fun <T> list(key: String, type: Class<T>): List<T> = try {
        gson.fromJson<List<T>>(prefs.getString(key, null) ?: "[]", TypeToken.getParameterized(List::class.java, type).type).orEmpty()
    } catch (_: RuntimeException) {
        emptyList()
    }

    fun putList(key: String, value: List<Any>) = prefs.edit().putString(key, gson.toJson(value)).apply()
}
