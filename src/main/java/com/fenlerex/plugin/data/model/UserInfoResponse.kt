/*
 * Holds one user record as a data class: identity, contact, organisation and role codes, action
 * and menu lists, session with expiry, and pilot account fields.
 */
package com.fenlerex.plugin.data.model

/**
 * No field has a default, so construction needs every value; only deleteTime, deleterId and openid
 * accept null.
 */
data class UserInfoResponse(
    val actionList: List<String>,
    val birthday: String,
    val city: String,
    val createTime: String,
    val deleteFlag: Boolean,
    val deleteTime: String?,
    val deleterId: String?,
    val email: String,
    val expires: Long,
    val gender: Int,
    val loginName: String,
    val menuList: List<String>,
    val openid: String?,
    val orgCode: Int,
    val orgName: String,
    val password: String,
    val pilotMap: String,
    val pilotPassword: String,
    val pilotUserId: String,
    val pilotUsername: String,
    val pilotWorkspace: String,
    val regTime: String,
    val remark: String,
    val roleCode: Int,
    val roleName: String,
    val session: String,
    val telephone: String,
    val trueName: String,
    val uid: Int,
    val userIcon: String,
    val userId: Int,
    val userState: Int,
    val userStatus: Int,
    val userType: Int,
    val username: String
)
