/*
 * Drives a login screen. login publishes Loading, sends the username with an encoded password
 * through the repository, and then publishes whatever NetworkResult comes back. resetStatus
 * returns the state to Idle.
 */
package com.fenlerex.plugin.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenlerex.plugin.data.model.LoginRequest
import com.fenlerex.plugin.data.model.LoginResponse
import com.fenlerex.plugin.data.repository.ProjectRepository
import com.fenlerex.plugin.utils.NetworkResult
import com.fenlerex.plugin.utils.TextUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(private val repository: ProjectRepository) : ViewModel() {

    private val _loginResult = MutableStateFlow<NetworkResult<LoginResponse>>(NetworkResult.Idle())
    val loginResult: StateFlow<NetworkResult<LoginResponse>> = _loginResult

    /**
     * Runs in viewModelScope, so the request is cancelled when the ViewModel is cleared. Each call
     * launches its own request, and the last one to finish sets the state.
     */
    fun login(username: String, password: String) {
        viewModelScope.launch {
            _loginResult.value = NetworkResult.Loading()
            val encodePwd = TextUtils.encodePassword(password)
            val result = repository.login(LoginRequest(username, encodePwd))
            _loginResult.value = result
        }
    }

    // 将登录状态重置为 Idle
    fun resetStatus() {
        // A StateFlow gives its latest value to every new collector. Without this reset, a new
        // collector would receive the previous login result again.
        _loginResult.value = NetworkResult.Idle()
    }
}
