/*
 * Keeps a Resources object set to the language reported by RemoteServerConfigManager, so UI text
 * can follow that language instead of the device locale. init stores the application context,
 * applies the current language and subscribes to changes. Each change goes through
 * onLanguageChanged, which rebuilds langResources via buildLangResources. getString reads from
 * langResources, falling back to the app's own resources, and returns an empty string before init
 * has been called.
 */
package dji.v5.ux.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import dji.open.pilot.base.manager.RemoteLanguage
import dji.open.pilot.client.manager.RemoteServerConfigManager
import dji.v5.utils.common.LogUtils
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Remote language utility for MSDK plugin UI components.
 *
 * Integration guide:
 * 1. Call [init] in your Application.onCreate()
 * 2. Wrap current getString calls with RemoteLangUtils.getString(resId)
 *
 * Example:
 * Before: getString(R.string.target_height)
 * After:  RemoteLangUtils.getString(R.string.target_height)
 */
object RemoteLangUtils {

    private const val TAG = "RemoteLangUtils"

    private var appContext: Context? = null
    private var langResources: Resources? = null
    private var currentLanguage: RemoteLanguage? = null
    /**
     * -1 means no observer is registered. init uses it to remove an earlier observer before adding
     * a new one, so calling init twice does not leave two listeners.
     */
    private var languageListenerId = -1

    /**
     * Initialize and listen for language changes.
     * Call this once in Application.onCreate() or your plugin's Activity.onCreate().
     *
     * @param context Application context (will use applicationContext internally)
     */
    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
        if (languageListenerId != -1) {
            RemoteServerConfigManager.getInstance().removeLanguageObserver(languageListenerId)
        }
        onLanguageChanged(RemoteServerConfigManager.getInstance().getCurrentLanguage())
        languageListenerId = RemoteServerConfigManager.getInstance().addLanguageObserver { language ->
            onLanguageChanged(language)
        }
        LogUtils.i(TAG, "RemoteLangUtils initialized")
    }

    @JvmStatic
    fun getCurrentLanguage(): RemoteLanguage? = currentLanguage

    /**
     * Get localized string by resource ID.
     * Returns remote language version if available, falls back to default resources.
     *
     * @param resId String resource ID (e.g., R.string.target_height)
     * @return Localized string, or empty string if resource not found
     */
    @JvmStatic
    fun getString(resId: Int): String {
        // Lookup order is the language-specific resources first, then the app's default resources,
        // then an empty string when neither exists, which is the case before init.
        val res = langResources ?: appContext?.resources ?: return ""
        return try {
            val result = res.getString(resId)
            LogUtils.d(TAG, "getString: " + resId + " success:  " + result)
            result
        } catch (e: Resources.NotFoundException) {
            LogUtils.e(TAG, "getString: resId not found: " + resId + ", " + e.message)
            ""
        }
    }

    // ========== Private ==========

    private fun onLanguageChanged(language: RemoteLanguage?) {
        val tag = language?.tag ?: "null(fallback to default resources)"
        LogUtils.i(TAG, "onLanguageChanged: $tag")
        // A null language leaves the current language and resources unchanged. The check is by
        // identity, so the same instance is skipped while an equal but distinct instance rebuilds
        // the resources.
        if (language != null && currentLanguage !== language) {
            currentLanguage = language
            langResources = buildLangResources(language.locale)
        }
    }

    /**
     * Build a Resources object using the specified locale.
     * Method: create Configuration with target locale -> create ConfigurationContext -> extract Resources
     * This does NOT affect the global app locale or other UXSDK components (SDK UI strings)
     */
    private fun buildLangResources(locale: Locale): Resources? {
        val context = appContext ?: run {
            LogUtils.e(TAG, "buildLangResources: appContext is null, call init() first")
            return null
        }
        return try {
            // The configuration is copied so that setting the locale does not modify the context's
            // own configuration. createConfigurationContext then returns separate Resources for
            // that locale.
            val config = Configuration(context.getResources().getConfiguration())
            config.setLocale(locale)
            context.createConfigurationContext(config).getResources()
        } catch (e: Exception) {
            LogUtils.e(TAG, "buildLangResources failed for locale=$locale: ${e.message}")
            // Fallback to default resources
            context.getResources()
        }
    }

}
