/*
 * Drives MediaViewModel directly against the camera: it asks for a page of two photos, reads the
 * first photo's XMP position, then downloads its original and compares it byte for byte with the
 * stub file. The connection key is set before each test, and init is given time to enable the view
 * model before the pull.
 */
package com.fenlerex.plugin.task

import com.fenlerex.plugin.Host
import com.fenlerex.plugin.data.model.XMPData
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.utils.MediaDownloader
import com.fenlerex.plugin.viewmodel.MediaViewModel
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.et.create
import dji.v5.manager.KeyManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MediaViewModel on the aircraft's camera: a page of photos, a photo's XMP position, its original. */
@RunWith(RobolectricTestRunner::class)
class MediaViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as PluginApplication
    private val connection = FlightControllerKey.KeyConnection.create()

    @Before
    fun setUp() {
        System.clearProperty("camera.card")
        // Connected, so vm.enabled is true after init.
        KeyManager.getInstance().setValue(connection, true, null)
    }

    @Test
    fun pageXmpAndOriginalFromTheCamera() {
        val vm = MediaViewModel(app.projectRepository)
        vm.init()
        Host.idleFor(100)
        assertTrue(vm.enabled.value)
        // Asks for two files; the page holds the two newest, DJI_0004 then DJI_0003.
        vm.pullMediaFileListFromCamera(-1, 2, {}, { fail(it) })
        Host.idleFor(100)
        val page = vm.mediaFileList
        assertEquals(listOf("DJI_0004.JPG", "DJI_0003.JPG"), page.map { it.fileName })

        var xmp: XMPData? = null
        vm.downloadMediaXMPInfo(page[0], { xmp = it }, { fail("no XMP") })
        // The XMP data read from DJI_0004 must match these exact longitude, latitude and altitude
        // values.
        assertEquals(XMPData(lon = 102.71312, lat = 25.04113, alt = 53.2), xmp)

        val original = File(app.cacheDir, "DJI_0004.JPG")
        assertTrue(runBlocking { MediaDownloader.download(page[0], original) })
        assertArrayEquals(File("stubs/camera-card/DJI_0004.JPG").readBytes(), original.readBytes())
        // Releases the view model at the end of the test.
        vm.destroy()
    }
}
