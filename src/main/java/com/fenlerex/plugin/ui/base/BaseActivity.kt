/*
 * Provides a base for ViewBinding activities that run a fixed startup in onCreate: inflate and set
 * the layout, hide the system bars, finish a duplicate launcher instance, request missing runtime
 * permissions once per process, watch network state, call the initView and initData hooks, then
 * optionally attach a floating button. The binding, loading dialog, handler, disposables and
 * floating button belong to each instance and are all released in onDestroy. Taps outside a
 * focused EditText clear its focus and hide the keyboard.
 */
package com.fenlerex.plugin.ui.base

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewbinding.ViewBinding
import com.google.android.material.snackbar.Snackbar
import com.fenlerex.plugin.R
import com.fenlerex.plugin.common.NavigationHelper
import com.fenlerex.plugin.data.model.NetworkState
import com.fenlerex.plugin.main.MainViewModel
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.remoteviewpage.drawing.ListViewDrawer
import com.fenlerex.plugin.ui.view.FloatingPilotButtonView
import com.fenlerex.plugin.utils.NetworkManager
import dji.open.pilot.client.manager.ServerState
import dji.v5.utils.common.PermissionUtil
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Activity基类，提供通用的初始化、权限管理、网络状态监听等
 */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {

    private var _binding: VB? = null
    /**
     * Throws if read before onCreate assigns it or after onDestroy clears it.
     */
    val binding: VB get() = _binding!!

    companion object {
        /**
         * Kept in the companion, so it is shared by every subclass and instance; once set, no
         * activity asks again in this process, even after a denial.
         */
        @Volatile
        private var permissionRequested = false
    }

    /**
     * The default reads a private flag that starts false, so only subclasses that override this
     * get the button.
     */
    protected open fun isShowFloatingButton(): Boolean = isShowFloatingButton
    /**
     * Works the same way: the default is false unless a subclass overrides it.
     */
    protected open fun getFinishIfNotTaskRoot(): Boolean = finishIfNotTaskRoot

    val mainViewModel: MainViewModel
        get() = (application as PluginApplication).mainViewModel

    /**
     * Any serverState value other than CONNECTED, including null, counts as not connected.
     */
    fun isServerConnected(): Boolean =
        mainViewModel.serverState.value == ServerState.CONNECTED

    private var progressDialog: Dialog? = null
    /**
     * On API 33 and above the two storage permissions are left out of the request.
     */
    private val permissionArray = arrayListOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.KILL_BACKGROUND_PROCESSES,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    ).apply {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private var finishIfNotTaskRoot = false

    /**
     * Registered as a field initializer so it exists before the activity is started, which
     * registerForActivityResult requires. The callback only logs denials and never retries. For
     * example, {RECORD_AUDIO=true, ACCESS_FINE_LOCATION=false} logs
     * [android.permission.ACCESS_FINE_LOCATION].
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions?.filter { !it.value }
            ?.keys
            ?.takeIf { it.isNotEmpty() }
            ?.also {
                Log.w(TAG, "permissions denied: $it")
            }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val disposable = CompositeDisposable()
    /**
     * Declared after the launcher, but read only when its callback runs, and by then it is
     * initialized.
     */
    private val TAG = "BaseActivity"

    // 是否显示浮动驾驶按钮
    private var isShowFloatingButton = false

    /**
     * 获取ViewBinding实例，由子类实现
     */
    abstract fun inflateBinding(inflater: LayoutInflater): VB

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = inflateBinding(layoutInflater)
        setContentView(binding.root)
        applyFullscreen()

        // && binds tighter than ||, so this instance finishes when the subclass asks for it, or
        // when a MAIN plus LAUNCHER intent opens it in a task that already has a root. The return
        // skips permissions, observers, hooks and the button.
        if (!isTaskRoot) {
            if (getFinishIfNotTaskRoot() ||
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Intent.ACTION_MAIN == intent.action
            ) {
                finish()
                return
            }
        }

        // initData runs after initView, and the floating button is attached last so it sits above
        // the subclass views.
        checkPermissionAndRequest()
        observeNetworkManager()
        initView()
        initData()
        setupFloatingPilotButton()
    }

    /**
     * Sets both the legacy systemUiVisibility flags and the insets controller. It runs again
     * whenever the window regains focus, because bars can come back after dialogs or swipes.
     */
    private fun applyFullscreen() {
        // 开启沉浸式模式，隐藏系统状态栏
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )

        // 设置 WindowInsets 控制为沉浸式
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // A swipe shows the bars only briefly, and then they hide again.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 窗口获得焦点时重新应用沉浸式模式
        if (hasFocus) {
            applyFullscreen()
        }
    }

    /**
     * Subclasses may override this. The default shows a toast and stops when the server is not
     * connected.
     */
    protected open fun onFloatingButtonClick() {
        val isConnected = isServerConnected()
        if (!isConnected) {
            Toast.makeText(this, R.string.pilot_not_connected, Toast.LENGTH_SHORT).show()
            return
        }

        NavigationHelper.navigateToPilot()
    }

    /**
     * Acts only on ACTION_DOWN and compares raw screen coordinates with the focused EditText's
     * visible rect. The event is always passed to super, so it is never consumed here.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    hideIme()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Falls back to the decor view when nothing has focus. It hides the keyboard through both the
     * insets controller and InputMethodManager.
     */
    fun hideIme() {
        val focus = currentFocus
        val target = focus ?: window.decorView
        val controller: WindowInsetsControllerCompat =
            WindowCompat.getInsetsController(window, target)
        controller.hide(WindowInsetsCompat.Type.ime())
        // 立即隐藏键盘（避免系统动画期间重新弹出）
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(target.windowToken, 0)
    }

    private fun observeNetworkManager() {
        // The observer is bound to this activity's lifecycle. If getInstance returns null, no
        // observer is added.
        NetworkManager.getInstance()?.networkState?.observe(this) { state ->
            if (state == NetworkState.NONE) {
                showError("当前无网络连接")
            }
        }
    }

    private fun checkPermissionAndRequest() {
        if (!checkPermission()) {
            requestPermission()
        }
    }

    /**
     * Returns false at the first permission not granted. An empty list would give true.
     */
    private fun checkPermission(): Boolean {
        for (permission in permissionArray) {
            if (!PermissionUtil.isPermissionGranted(this, permission)) {
                return false
            }
        }
        return true
    }

    /**
     * 首次进入应用主动申请一次运行时权限。
     */
    private fun requestPermission() {
        if (permissionRequested) {
            return
        }
        permissionRequested = true
        requestPermissionLauncher.launch(permissionArray.toTypedArray())
    }

    /**
     * 子类可重写实现视图初始化
     */
    open fun initView() {}

    /**
     * 子类可重写实现数据初始化
     */
    open fun initData() {}

    /**
     * Clearing _binding makes later binding reads throw. Pending handler posts are removed and
     * subscriptions disposed before the button is detached.
     */
    override fun onDestroy() {
        super.onDestroy()
        _binding = null
        progressDialog?.dismiss()
        handler.removeCallbacksAndMessages(null)
        disposable.dispose()
        floatingPilotButton?.detach()
        floatingPilotButton = null
    }

    /**
     * When isFinish is true, this activity finishes after it starts the target.
     */
    fun <T> go(clazz: Class<T>, isFinish: Boolean = false) {
        startActivity(Intent(this, clazz))
        if (isFinish) {
            finish()
        }
    }

    /**
     * 显示加载对话框
     */
    fun showLoading(message: String = "加载中...") {
        // The dialog is built once and reused; each call sets its message.
        if (progressDialog == null) {
            progressDialog = AlertDialog.Builder(this).apply {
                setView(ProgressBar(this@BaseActivity).apply {
                    setPadding(40, 40, 40, 40)
                })
                setMessage(message)
                setCancelable(false)
            }.create()
        }
        (progressDialog as? AlertDialog)?.setMessage(message)
        progressDialog?.show()
    }

    /**
     * 隐藏加载对话框
     */
    fun hideLoading() {
        progressDialog?.dismiss()
    }

    /**
     * 显示错误信息
     */
    fun showError(message: String?, useSnackbar: Boolean = false) {
        // A null message becomes a fallback text. The snackbar is anchored to the content view.
        val content = message ?: "Unknown error occurred"
        if (useSnackbar) {
            Snackbar.make(findViewById(android.R.id.content), content, Snackbar.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, content, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 输出远程日志
     */
    fun remotePrintLog(message: String, level: String = "I", tag: String = "Global") {
        ListViewDrawer.printLog(message, level, tag)
    }

    /**
     * The button is added to the content view, and its clicks go to onFloatingButtonClick.
     */
    fun setupFloatingPilotButton() {
        if (!isShowFloatingButton()) {
            return
        }

        val container = findViewById<ViewGroup>(android.R.id.content)
        floatingPilotButton = FloatingPilotButtonView.attach(
            container,
            R.mipmap.ic_pilot
        ) {
            onFloatingButtonClick()
        }
    }

    /**
     * Holds the attached view so onDestroy can detach it.
     */
    private var floatingPilotButton: FloatingPilotButtonView? = null
}
