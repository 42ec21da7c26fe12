/*
 * Login body: the user name and the password already encoded by TextUtils.encodePassword.
 */
package com.fenlerex.plugin.data.model

data class LoginRequest(
    val username: String,
    val password: String
)
