/*
 * Decides the plugin's first screen. It shows a looping loading GIF and waits SPLASH_MS, but only
 * on the first entry in this process. Then it opens ProjectListActivity if a token is cached, or
 * LoginActivity if not, and finishes itself. initView loads the GIF, initData schedules the jump
 * on lifecycleScope, and checkLoginStatus does the routing. The cold/warm choice comes from a
 * companion flag shared by every instance in the process.
 */
package com.fenlerex.plugin.main

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.databinding.ActivityMainBinding
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.ui.login.LoginActivity
import com.fenlerex.plugin.ui.project.ProjectListActivity

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 插件启动 Activity。免登录：有缓存 token 直接进项目列表，否则进登录页。
 *
 * 本进程首次打开时先显示 loading 动图 SPLASH_MS 毫秒再跳转；
 * 进程仍活着时的再次进入不再等待，直接跳转。
 */
class MainActivity : BaseActivity<ActivityMainBinding>() {

    override fun getFinishIfNotTaskRoot(): Boolean = true
    private val tokenManager by lazy { TokenManager(this) }

    /** 启动计数起点，跳转时算进 log 方便观察首屏耗时。 */
    private val createdAt = SystemClock.elapsedRealtime()

    override fun inflateBinding(inflater: LayoutInflater): ActivityMainBinding =
        ActivityMainBinding.inflate(inflater)

    override fun initView() {
        // loading 动图
        Glide.with(this).asGif().load(R.drawable.loading).into(binding.ivLogo)
    }

    override fun initData() {
        // 本进程首次启动跑 SPLASH_MS，之后 warm start 直接跳
        val delayMs = if (warmStart) 0L else SPLASH_MS
        // Set before the delay ends, so a second MainActivity opened within the first 800 ms also
        // skips the wait; the flag lasts until the process dies.
        warmStart = true
        lifecycleScope.launch {
            delay(delayMs)
            checkLoginStatus()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun checkLoginStatus() {
        // Activity 已销毁/已完成时不再触发跳转（协程可能还在跑）
        if (isFinishing || isDestroyed) return
        val target = if (tokenManager.getToken().isNullOrEmpty()) {
            LoginActivity::class.java
        } else {
            ProjectListActivity::class.java
        }
        // CLEAR_TOP | SINGLE_TOP
        val intent = Intent(this, target)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        // 启动耗时埋点：从创建 Activity 到跳转
        Log.i(TAG, "open -> ${target.simpleName} in ${SystemClock.elapsedRealtime() - createdAt} ms")
        finish()
    }

    companion object {
        private const val TAG = "PluginActivity"
        /** 冷启动时 loading 的显示时长。 */
        private const val SPLASH_MS = 800L
        /** 进程内首次进入后置 true，区分冷/热启动。 */
        private var warmStart = false
    }
}
