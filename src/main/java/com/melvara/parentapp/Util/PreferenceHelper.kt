/*
 * Wraps one private SharedPreferences file to read and write strings, booleans and string lists,
 * saving each write asynchronously through apply.
 */
package com.melvara.parentapp.Util

import android.content.Context
import android.content.SharedPreferences

class PreferenceHelper(context: Context){

    val PREFERENCE_NAME = "Parent_App"
    val preference: SharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    fun getPref(key: String): String {
        // A missing key reads as an empty string.
        return preference.getString(key, "")!!
    }

    /**
     * Storing null removes the key, so a later getPref returns an empty string.
     */
    fun setPref(key: String, value: String?) {
        val arg = preference.edit()
        arg.putString(key, value)
        arg.apply()
    }

    fun getBooleanPref(key: String): Boolean {
        return preference.getBoolean(key, false)
    }

    fun setBooleanPref(key: String, value: Boolean) {
        val arg = preference.edit()
        arg.putBoolean(key, value)
        arg.apply()
    }

    fun getListPref(key: String): ArrayList<String> {
        // Lists are stored as sets, so order is lost and duplicates collapse: saving [a, b, a]
        // reads back as two items in any order.
        return ArrayList(preference.getStringSet(key, HashSet<String>())!!)
    }

    fun setListPref(key: String, value: ArrayList<String>) {
        val arg = preference.edit()
        arg.putStringSet(key, HashSet<String>(value))
        arg.apply()
    }
}
