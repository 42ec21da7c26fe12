/*
 * Runs the login screen: it pre-fills remembered credentials, checks the input, saves the account
 * choice and passes the trimmed username and password to the view model. The view model's login
 * result flow then drives the loading dialog and toasts. On success it stores the session id and
 * opens the project list. A second collector joins the remote controller model and the aircraft
 * state into the device label. Both collectors run only while the activity is at least STARTED.
 */
package com.fenlerex.plugin.ui.login

import android.content.Context
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenlerex.plugin.R
import com.fenlerex.plugin.aircraft.AircraftInfo
import com.fenlerex.plugin.aircraft.RcInfo
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.data.model.LoginResponse
import com.fenlerex.plugin.databinding.ActivityLoginBinding
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.ota.OtaAutoUpdater
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.ui.project.ProjectListActivity
import com.fenlerex.plugin.utils.NetworkResult
import com.fenlerex.plugin.utils.ToastUtils
import com.fenlerex.plugin.viewmodel.LoginViewModel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity<ActivityLoginBinding>() {


    /**
     * Lazy, so the manager is created on first use in initView, once the activity context is
     * ready.
     */
    private val tokenManager by lazy { TokenManager(this) }


    private val viewModel: LoginViewModel by viewModels {
        viewModelFactory {
            initializer { LoginViewModel((application as PluginApplication).projectRepository)
            }
        }
    }

    override fun isShowFloatingButton() = true

    override fun inflateBinding(inflater: LayoutInflater) = ActivityLoginBinding.inflate(inflater)

    override fun initView() {

        // Fields are pre-filled only when remember-me was on at the last save; otherwise they stay
        // empty.
        if (tokenManager.isRememberMeEnabled) {
            binding.cbRememberMe.isChecked = true
            binding.etUsername.setText(tokenManager.savedUsername)
            binding.etPassword.setText(tokenManager.savedPassword)
        }


        binding.btnLogin.setOnClickListener { handleLogin() }

        // 129 = text password (hidden), 145 = visible password
        binding.ivEye.setOnClickListener {
            // When the field is hidden (129), it switches to visible (145) and the eye goes to
            // full alpha. Any other type, 145 included, goes back to 129 at half alpha.
            val isVisible = binding.etPassword.inputType == 129
            binding.etPassword.inputType = if (isVisible) 145 else 129
            binding.ivEye.alpha = if (isVisible) 1.0f else 0.5f
            // Keeps the cursor at the end of the text after the input type changes.
            binding.etPassword.setSelection(binding.etPassword.text.length)
        }
        // The starting alpha matches the hidden state the password field begins in.
        binding.ivEye.alpha = 0.5f


        // Every editor action submits, whatever its action id. Returning true consumes the event.
        binding.etPassword.setOnEditorActionListener { _, _, _ ->
            handleLogin()
            true
        }

        // Returning true consumes the long press, so it does not also count as a click.
        binding.hotOta.setOnLongClickListener {
            OtaAutoUpdater.showManualDialog(this)
            return@setOnLongClickListener true
        }
    }

    override fun initData() {

        lifecycleScope.launch {
            // Both child collectors are cancelled below STARTED and start again when the activity
            // is started again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {

                launch {

                    viewModel.loginResult.collect { handleNetworkResult(it) }
                }

                launch {
                    // combine emits once both flows have a value, then on every change. For
                    // example, with no aircraft model name the label shows only the controller.
                    combine(RcInfo.model, AircraftInfo.state) { rc, drone -> rc to drone.modelName }.collect {
                        val (rc, drone) = it
                        binding.tvDevice.text = if (drone != null) getString(R.string.hy_login_device_model, rc, drone) else getString(R.string.hy_login_device, rc)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The view model's status is reset before the activity is torn down.
        viewModel.resetStatus()
        super.onDestroy()
    }


    private fun handleNetworkResult(result: NetworkResult<LoginResponse>) {
        when (result) {
            is NetworkResult.Loading -> showLoading("正在身份验证...")
            is NetworkResult.Success -> {
                hideLoading()
                val sessionId = result.data?.sessionId
                if (!sessionId.isNullOrEmpty()) {
                    tokenManager.saveToken(sessionId)
                    ToastUtils.showToast("登录成功")
                    go(ProjectListActivity::class.java, true)
                } else {
                    ToastUtils.showToast("服务器数据格式错误")
                }
            }
            is NetworkResult.Error -> {
                hideLoading()
                // The server's message is shown when there is one; otherwise a generic failure
                // text.
                ToastUtils.showToast(result.message ?: "登录失败")
            }
            else -> hideLoading()
        }
    }

    private fun handleLogin() {
        val username = binding.etUsername.text.toString().trim()
        val password = binding.etPassword.text.toString().trim()

        // The values are trimmed first, so input that is only spaces counts as empty.
        if (username.isEmpty() || password.isEmpty()) {
            ToastUtils.showToast("请输入账号或密码")
            return
        }
        // The account is saved before the request, whatever the result. The raw, untrimmed field
        // text is what gets stored.
        tokenManager.saveAccount(binding.cbRememberMe.isChecked, binding.etUsername.text.toString(), binding.etPassword.text.toString())

        // Hides the soft keyboard only if a view currently has focus.
        currentFocus?.let { view ->
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        viewModel.login(username, password)
    }
}
