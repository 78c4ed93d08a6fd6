/*
 * Wraps the SharedPreferences of App.instance in typed get and put calls. They use the file
 * "dorvizo" unless another file name is passed. Every call fetches the preferences through prefs.
 * Every put opens its own editor and ends with apply, so the write goes to disk in the background
 * while a read in the same process already sees the new value. Doubles are stored as their long
 * bits.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import com.talrobex.dorvizo.App

/**
 * Key-value store over the app's SharedPreferences; each call may name the preferences file.
 */
object PrefsStore {
    /**
     * A call that names another file works on a separate store: a key put in one file is not found
     * in another.
     */
    private const val DEFAULT_FILE = "dorvizo"

    private fun prefs(file: String): SharedPreferences =
        App.instance.getSharedPreferences(file, Context.MODE_PRIVATE)

    /**
     * Runs the puts in block on a fresh editor, then apply() writes them asynchronously. No result
     * says whether the disk write succeeded.
     */
    private fun edit(file: String, block: SharedPreferences.Editor.() -> Unit) =
        prefs(file).edit().apply(block).apply()

    /**
     * JvmStatic and JvmOverloads let Java call PrefsStore.hasKey(key) without the file argument.
     * The same holds for every accessor below.
     */
    @JvmStatic
    @JvmOverloads
    fun hasKey(key: String, file: String = DEFAULT_FILE) = prefs(file).contains(key)

    /**
     * def comes back when the key is missing. A null put through putString removes the key, so the
     * next read returns def.
     */
    @JvmStatic
    @JvmOverloads
    fun getString(key: String, def: String?, file: String = DEFAULT_FILE): String? = prefs(file).getString(key, def)

    @JvmStatic
    @JvmOverloads
    fun putString(key: String, value: String?, file: String = DEFAULT_FILE) = edit(file) { putString(key, value) }

    @JvmStatic
    @JvmOverloads
    fun getBoolean(key: String, def: Boolean, file: String = DEFAULT_FILE) = prefs(file).getBoolean(key, def)

    @JvmStatic
    @JvmOverloads
    fun putBoolean(key: String, value: Boolean, file: String = DEFAULT_FILE) = edit(file) { putBoolean(key, value) }

    /**
     * Reading a key that was stored under another type makes the SharedPreferences getter throw
     * ClassCastException.
     */
    @JvmStatic
    @JvmOverloads
    fun getInt(key: String, def: Int, file: String = DEFAULT_FILE) = prefs(file).getInt(key, def)

    @JvmStatic
    @JvmOverloads
    fun putInt(key: String, value: Int, file: String = DEFAULT_FILE) = edit(file) { putInt(key, value) }

    @JvmStatic
    @JvmOverloads
    fun getLong(key: String, def: Long, file: String = DEFAULT_FILE) = prefs(file).getLong(key, def)

    @JvmStatic
    @JvmOverloads
    fun putLong(key: String, value: Long, file: String = DEFAULT_FILE) = edit(file) { putLong(key, value) }

    @JvmStatic
    @JvmOverloads
    fun getFloat(key: String, def: Float, file: String = DEFAULT_FILE) = prefs(file).getFloat(key, def)

    @JvmStatic
    @JvmOverloads
    fun putFloat(key: String, value: Float, file: String = DEFAULT_FILE) = edit(file) { putFloat(key, value) }

    /**
     * SharedPreferences has no double; it is kept as its raw long bits.
     */
    @JvmStatic
    @JvmOverloads
    fun getDouble(key: String, def: Double, file: String = DEFAULT_FILE) =
        Double.fromBits(prefs(file).getLong(key, def.toRawBits()))

    /**
     * putLong stores the raw bits, so getDouble reads the exact value back. For example, 1.0 is
     * kept as 4607182418800017408, and that number is what getLong on the same key returns.
     */
    @JvmStatic
    @JvmOverloads
    fun putDouble(key: String, value: Double, file: String = DEFAULT_FILE) = edit(file) { putLong(key, value.toRawBits()) }
}
