/*
 * Checks what the application sets up at start (SDK registration, map privacy consent, file
 * logging) and how MainActivity routes on a stored token. It also covers the host link built by
 * mainViewModel.initSDK, registering again when the network returns, the aircraft model fallback,
 * the floating pilot button, one permission request per process and the offline toast. Several
 * tests steer the SDK through System properties (server.state, camera.type, aircraft.product).
 * Each property is cleared in tearDown or a finally block so it cannot affect later tests. Static
 * fields are reset through reflection to act as a freshly started process.
 */
package com.fenlerex.plugin.start

import android.Manifest
import android.net.ConnectivityManager
import android.view.ViewGroup
import androidx.core.view.children
import com.amap.api.maps.MapsInitializer
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.aircraft.AircraftInfo
import com.fenlerex.plugin.aircraft.RcInfo
import com.fenlerex.plugin.common.FloatingWindowOwner
import com.fenlerex.plugin.data.local.TokenManager
import com.fenlerex.plugin.main.MainActivity
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.start.Screens.app
import com.fenlerex.plugin.start.Screens.open
import com.fenlerex.plugin.start.Screens.started
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.ui.login.LoginActivity
import com.fenlerex.plugin.ui.project.ProjectListActivity
import com.fenlerex.plugin.ui.view.FloatingPilotButtonView
import com.fenlerex.plugin.utils.FileLogger
import com.fenlerex.plugin.utils.NetworkManager
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.client.manager.ServerState
import dji.open.pilot.client.manager.ui.NavigateManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import dji.v5.manager.SDKManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 1 (start-up and routing), 2 (SDK registration and the host link) and 6 (permissions, network, pilot button). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class StartTest {
    @Before fun setUp() = Screens.reset()

    @After fun tearDown() {
        System.clearProperty("server.state")
    }

    /**
     * Launches MainActivity with the package's launch intent, as a launcher would. It idles for
     * 1000ms, longer than elsewhere, to give the splash time to route.
     */
    private fun splash(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        Host.idleFor(1000)
        return main
    }

    @Test fun startUpThenSplashOpensLoginWithoutToken() {
        // The application must have set its static instance to the same object Robolectric
        // created.
        assertSame(app, PluginApplication.instance)
        assertTrue(SDKManager.getInstance().isRegistered)
        assertTrue(MapsInitializer.isPrivacyShown() && MapsInitializer.isPrivacyAgreed())
        FileLogger.i("StartTest", "boot line")
        // Looks in the external "logs" folder, or in filesDir/logs when external storage returns
        // null. Any file holding the line passes, and listFiles()!! fails if the folder is
        // missing.
        val logs = app.getExternalFilesDir("logs") ?: File(app.filesDir, "logs")
        assertTrue(logs.listFiles()!!.any { it.readText().contains("boot line") })

        val main = splash()
        assertEquals(LoginActivity::class.java.name, started(main))
        assertTrue(main.isFinishing)
    }

    @Test fun storedTokenOpensProjectList() {
        // The splash routes on the stored token alone. This value is never sent to the server
        // before the assertion.
        TokenManager(app).saveToken("kept-session")
        val main = splash()
        assertEquals(ProjectListActivity::class.java.name, started(main))
    }

    @Test fun hostLinkRegistersStartsInfoAndBuildsFloatingBox() {
        // Clears the floating views and hands the floating window to another owner. The checks
        // below therefore prove that initSDK builds the box and claims the window for "main"
        // itself.
        RemoteViewPageManager.getInstance().reset()
        FloatingWindowOwner.claim("another page")
        // Stops AircraftInfo so that the model name checked below must come from initSDK starting
        // it again.
        AircraftInfo.stop()
        app.mainViewModel.initSDK(app)
        Host.idleFor(100)
        assertEquals(ServerState.CONNECTED, app.mainViewModel.serverState.value)
        assertEquals(true, app.mainViewModel.isRegistered.value)
        assertEquals("DJI RC Plus 2", RcInfo.model.value)
        assertEquals("DJI Matrice 4T", AircraftInfo.state.value.modelName)
        assertTrue(RemoteViewPageManager.getInstance().getViews(ViewPageType.FLOATING_BOX).isNotEmpty())
        assertTrue(FloatingWindowOwner.isOwnedBy("main"))
    }

    @Test fun hostNotConnectedBuildsNoFloatingBox() {
        // Makes the host report DISCONNECTED; tearDown clears the property.
        System.setProperty("server.state", "DISCONNECTED")
        RemoteViewPageManager.getInstance().reset()
        FloatingWindowOwner.claim("another page")
        app.mainViewModel.initSDK(app)
        Host.idleFor(100)
        assertEquals(ServerState.DISCONNECTED, app.mainViewModel.serverState.value)
        assertTrue(RemoteViewPageManager.getInstance().getViews(ViewPageType.FLOATING_BOX).isEmpty())
    }

    @Test fun registersAgainWhenTheNetworkReturns() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Keeps the current network info so it can be restored after the offline step.
        val online = cm.activeNetworkInfo
        // With no active network, registration must fail and isRegistered must become false.
        shadowOf(cm).setActiveNetworkInfo(null)
        app.mainViewModel.initSDK(app)
        Host.idleFor(100)
        assertFalse(SDKManager.getInstance().isRegistered)
        assertEquals(false, app.mainViewModel.isRegistered.value)

        shadowOf(cm).setActiveNetworkInfo(online)
        // Calls onAvailable on each registered callback by hand. The list is copied first, so a
        // callback that registers or unregisters during the loop does not disturb the iteration.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!) }
        Host.idleFor(100)
        assertTrue(SDKManager.getInstance().isRegistered)
        assertEquals(true, app.mainViewModel.isRegistered.value)
    }

    @Test fun aircraftModelFallsBackFromCameraToProduct() {
        try {
            // An unsupported camera type forces the name to come from the product type, where
            // M350_RTK maps to the expected name.
            System.setProperty("camera.type", "NOT_SUPPORTED")
            System.setProperty("aircraft.product", "M350_RTK")
            AircraftInfo.start()
            assertEquals("DJI Matrice 350 RTK", AircraftInfo.state.value.modelName)
            // An unknown product falls through to the generic label.
            System.setProperty("aircraft.product", "NOT_SUPPORTED_0")
            AircraftInfo.start()
            assertEquals("DJI 飞行器（型号代码 100）", AircraftInfo.state.value.modelName)
        } finally {
            System.clearProperty("camera.type")
            System.clearProperty("aircraft.product")
            AircraftInfo.start()
        }
    }

    /**
     * Expects exactly one FloatingPilotButtonView as a direct child of the content view; single()
     * throws on none or several.
     */
    private fun pilotButton(a: android.app.Activity) =
        a.findViewById<ViewGroup>(android.R.id.content).children.filterIsInstance<FloatingPilotButtonView>().single()

    @Test fun pilotButtonOpensTheHost() {
        val a = open(LoginActivity::class.java)
        pilotButton(a).performClick()
        Host.idleFor(100)
        // With the host connected after reset, the click sends a PILOT_DEFAULT navigation request.
        assertEquals(NavigateAction.Value.PILOT_DEFAULT, NavigateManager.getInstance().lastRequest!!.value)
    }

    @Test fun pilotButtonWithoutHostOnlyToasts() {
        val a = open(LoginActivity::class.java)
        app.mainViewModel.serverState.value = ServerState.DISCONNECTED // as the SDK reports the host gone
        pilotButton(a).performClick()
        Host.idleFor(100)
        assertEquals(a.getString(R.string.pilot_not_connected), ShadowToast.getTextOfLatestToast())
        // reset() cleared the navigation manager, so a null request proves this click sent
        // nothing.
        assertNull(NavigateManager.getInstance().lastRequest)
    }

    @Test fun permissionsAreAskedOncePerProcess() {
        // permissionRequested is static and is set once per process, so it is cleared by
        // reflection to act as a fresh start.
        BaseActivity::class.java.getDeclaredField("permissionRequested").apply { isAccessible = true }.set(null, false)
        val first = open(LoginActivity::class.java)
        val asked = shadowOf(first).lastRequestedPermission!!.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)))
        val second = open(LoginActivity::class.java)
        // The second screen in the same process asks for nothing.
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    @Test fun noNetworkAtStartShowsToast() {
        val instance = NetworkManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        try {
            instance.set(null, null) // a process that starts offline
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            // Initialises a new NetworkManager while offline, so the login screen opened next
            // shows the offline toast.
            NetworkManager.init(app)
            open(LoginActivity::class.java)
            assertEquals("当前无网络连接", ShadowToast.getTextOfLatestToast())
        } finally {
            instance.set(null, null) // the next application starts its own
        }
    }
}
