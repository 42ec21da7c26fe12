/*
 * Keeps the login session token and the remember-me account in SharedPreferences. getToken is
 * null when nobody is signed in; saveAccount stores the remember flag and, when it is off, clears
 * the saved user name and password.
 */
package com.fenlerex.plugin.data.local

import android.content.Context

class TokenManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    val isRememberMeEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER, false)

    val savedUsername: String?
        get() = prefs.getString(KEY_USERNAME, null)

    val savedPassword: String?
        get() = prefs.getString(KEY_PASSWORD, null)

    fun saveAccount(remember: Boolean, username: String, password: String) {
        val edit = prefs.edit().putBoolean(KEY_REMEMBER, remember)
        if (remember) {
            edit.putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password)
        } else {
            edit.remove(KEY_USERNAME).remove(KEY_PASSWORD)
        }
        edit.apply()
    }

    companion object {
        private const val PREFS = "hy_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_REMEMBER = "remember_me"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
    }
}
