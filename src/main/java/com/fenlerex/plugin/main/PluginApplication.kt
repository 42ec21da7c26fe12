/*
 * Sets up the plugin process: it installs early hooks in attachBaseContext, then in onCreate
 * starts network monitoring, file logging, the DJI SDK through MainViewModel, the detection store,
 * the pipeline listener, a crash guard and AMap privacy consent. It also holds process-wide state
 * that others read through the companion: the instance, set in onCreate, and the name of the last
 * resumed Activity. An ActivityLifecycleCallbacks counter tracks whether any Activity is started,
 * to detect moves between background and foreground. The view model and project repository are
 * lazy and built on first access.
 */
package com.fenlerex.plugin.main

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.ViewModelProvider

import com.amap.api.maps.MapsInitializer
import com.cySdkyc.clx.Helper
import com.fenlerex.plugin.data.api.ApiService
import com.fenlerex.plugin.data.api.RetrofitClient
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.ProjectRepository
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.utils.FileLogger
import com.fenlerex.plugin.utils.NetworkManager

class PluginApplication : Application() {

    val mainViewModel: MainViewModel by lazy {
        // Created directly by the factory rather than through a ViewModelStore, so this single
        // instance lives as long as the Application holds it.
        ViewModelProvider.AndroidViewModelFactory(this).create(MainViewModel::class.java)
    }

    /** currentActivityClassName 记录当前前台 Activity，初始为 MainActivity。 */
    companion object {
        private const val TAG = "PluginApplication"
        lateinit var instance: PluginApplication
            private set
        var currentActivityClassName: String = "com.fenlerex.plugin.main.MainActivity"
            private set
    }

    // 标记是否处于后台
    private var isAppInBackground = false
    /**
     * Counts activities that have started but not yet stopped. Example: A starts (1), B starts
     * (2), A stops (1), B stops (0), and the app then counts as in background unless B was
     * stopping for a configuration change.
     */
    private var activityReferences = 0
    private var isActivityChangingConfigurations = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Helper.install(this)
    }

    override fun onCreate() {
        // 提早初始化网络监听
        NetworkManager.init(this)
        super.onCreate()
        FileLogger.init(this)
        instance = this

        mainViewModel.initSDK(this)
        // 业务侧 singleton：初始化并载入检测结果存储
        PayloadDetectionStore.init(this)
        PayloadDetectionStore.ensureLoaded()
        // 注册 pipeline 监听
        PipelineObject.initListener()
        // 兜底：把 Binder 线程上的 OOM swallow 掉，其他线程的异常仍交给默认 handler。
        installBinderCrashGuard()
        initAMapPrivacy()

        //监听app是否在后台
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                activityReferences++
                if (isAppInBackground && activityReferences > 0) {
                    isAppInBackground = false
                    onAppBroughtToForeground(activity)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivityClassName = activity.javaClass.name
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                isActivityChangingConfigurations = activity.isChangingConfigurations
                activityReferences--
                if (activityReferences == 0 && !isActivityChangingConfigurations) {
                    isAppInBackground = true
                    Log.d(TAG, "==> App 已进入后台")
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    val projectRepository: ProjectRepository by lazy {
        // Built on first use from this context, so every caller gets the same repository and API
        // service.
        val apiService: ApiService = RetrofitClient.getApiService(this)
        ProjectRepository(apiService)
    }


    private fun onAppBroughtToForeground(activity: Activity) {
        Log.d(TAG, "🚀 App 已切回当前应用！当前栈顶 Activity: ${activity.javaClass.simpleName}")
    }

    /**
     * 高德 SDK 需要在使用前显式同意隐私政策；失败时只记日志。
     */
    private fun initAMapPrivacy() {
        try {
            MapsInitializer.updatePrivacyShow(this, true, true)
            MapsInitializer.updatePrivacyAgree(this, true)
        } catch (t: Throwable) {
            Log.w(TAG, "amap privacy init failed: ${t.message}")
        }
    }

    /**
     * 仅接管 Binder* 线程上的 OOM，直接 swallow；其他未捕获异常仍走默认 handler。
     */
    private fun installBinderCrashGuard() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            if (ex is OutOfMemoryError && thread.name.startsWith("Binder")) {
                Log.e(TAG, "swallow OOM on ${thread.name}: ${ex.message}", ex)
                return@setDefaultUncaughtExceptionHandler
            }
            defaultHandler?.uncaughtException(thread, ex)
        }
    }
}
