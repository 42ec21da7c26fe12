/*
 * Tests MediaIndexResolver, which finds suspect photos by file index when the media tab has not
 * paged them in. The first test puts 25 photos on the card and a detection on the oldest one. It
 * checks the photo is missing from the first page of 20 and still gets a location. The second test
 * calls the resolver directly while the media manager is disabled and then enabled. It checks the
 * busy flag, the version counter and which names keep an entry.
 */
package com.fenlerex.plugin.task

import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.task.SuspectTaskScreen.cards
import com.fenlerex.plugin.task.SuspectTaskScreen.detect
import com.fenlerex.plugin.task.SuspectTaskScreen.open
import dji.sdk.keyvalue.value.camera.CameraStorageLocation
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFileListDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 13: suspect photos that the media list has not paged in yet, resolved by file index. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SuspectMediaIndexTest {
    @Before fun reset() = SuspectTaskScreen.reset()
    @After fun close() = SuspectTaskScreen.close()

    @Test fun aPhotoBeyondTheFirstPageIsFetchedByItsIndex() {
        // 25 photos, DJI_0001.JPG to DJI_0025.JPG.
        SuspectTaskScreen.card(*Array(25) { "DJI_%04d.JPG".format(it + 1) })
        detect("DJI_0001.JPG", 1, 0.9f)
        val a = open()
        // the media tab pages in the 20 newest photos; the suspect photo (index 1) is not among them
        Host.waitFor { a.mediaViewModel.mediaFileList.size == 20 }
        assertTrue(a.mediaViewModel.mediaFileList.none { it.fileName == "DJI_0001.JPG" })
        Host.waitFor { ReviewStore.get("DJI_0001.JPG").hasLocation }
        // The entry's fileIndex is 1, the index given in the detection.
        assertEquals(1, MediaIndexResolver.get("DJI_0001.JPG")!!.fileIndex)
        a.findViewById<android.view.View>(R.id.btn_expand_map).performClick()
        Host.idleFor(100)
        assertEquals(listOf("25.040612, 102.712345"), cards(a, R.id.tv_loc))
    }

    @Test fun resolverKeepsFoundNamesDropsMissingOnesAndRecoversAfterAFailedPull() {
        val m = MediaDataCenter.getInstance().mediaManager
        // Its results are ignored; the test checks the resolver's state instead.
        val done = object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() {}
            override fun onFailure(error: IDJIError) {}
        }
        m.setMediaFileDataSource(MediaFileListDataSource.Builder()
            .setIndexType(ComponentIndexType.LEFT_OR_MAIN).setLocation(CameraStorageLocation.SDCARD).build())
        // With the manager disabled, the request below ends without an entry and with busy false.
        m.disable(done)
        MediaIndexResolver.request(listOf(2 to "DJI_0002.JPG"))
        Host.idleFor(100)
        assertFalse(MediaIndexResolver.busy)
        assertNull(MediaIndexResolver.get("DJI_0002.JPG"))

        m.enable(done)
        val v = MediaIndexResolver.version.value
        // Asks for two names after enabling.
        MediaIndexResolver.request(listOf(2 to "DJI_0002.JPG", 7 to "DJI_0007.JPG"))
        Host.idleFor(100)
        assertFalse(MediaIndexResolver.busy)
        // The completed request raises the version by exactly one.
        assertEquals(v + 1, MediaIndexResolver.version.value)
        // A lower-case name with another extension still finds DJI_0002's entry.
        assertNotNull(MediaIndexResolver.get("dji_0002.dng"))
        // DJI_0007.JPG gets no entry.
        assertNull(MediaIndexResolver.get("DJI_0007.JPG"))
    }
}
