/*
 * Login answer: the session id that later requests carry as their token.
 */
package com.fenlerex.plugin.data.model

data class LoginResponse(
    val sessionId: String?
)
