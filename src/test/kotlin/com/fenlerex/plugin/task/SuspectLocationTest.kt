/*
 * Tests how suspect points get their locations through the SuspectTaskScreen helpers. Camera
 * photos are located from their XMP and local photos from their EXIF; a camera photo with no
 * readable GPS is skipped while the others still resolve. Locations land in ReviewStore and show
 * as rows once the map panel is expanded.
 */
package com.fenlerex.plugin.task

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.fenlerex.plugin.Host
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.task.SuspectTaskScreen.app
import com.fenlerex.plugin.task.SuspectTaskScreen.cards
import com.fenlerex.plugin.task.SuspectTaskScreen.detect
import com.fenlerex.plugin.task.SuspectTaskScreen.open
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Job 12: locations of suspect points, from the camera photo's XMP and from a local photo's EXIF. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SuspectLocationTest {
    @Before fun reset() = SuspectTaskScreen.reset()
    @After fun close() = SuspectTaskScreen.close()

    @Test fun cameraXmpAndLocalExifPlaceTheirPoints() {
        // a local photo whose EXIF position differs from the XMP it still carries: EXIF wins
        val src = File("target/standin/t3a-LOCAL_0009.JPG")
        // Starts from a camera stub, so the local copy still carries that photo's XMP.
        File("stubs/camera-card/DJI_0001.JPG").copyTo(src, overwrite = true)
        // Writes an EXIF position of 30.5, 114.25 that differs from the XMP.
        ExifInterface(src.path).apply { setLatLong(30.5, 114.25); saveAttributes() }
        LocalPhotoStore.import(app, listOf(Uri.fromFile(src)))
        // The detection uses the imported file's name so it joins with the local photo.
        detect("t3a-LOCAL_0009.JPG", 9, 0.9f)
        detect("DJI_0003.JPG", 3, 0.9f)

        val a = open()
        Host.waitFor { ReviewStore.get("DJI_0003.JPG").hasLocation }
        val cam = ReviewStore.get("DJI_0003.JPG")
        // Latitude, longitude and relative altitude all come from DJI_0003's XMP.
        assertEquals(listOf(25.040955, 102.712861, 53.0), listOf(cam.lat, cam.lon, cam.relativeAltitude))
        a.findViewById<android.view.View>(R.id.btn_expand_map).performClick()   // rows show the location
        Host.idleFor(100)
        // Rows print six decimals, so 30.5 shows as "30.500000".
        assertEquals(listOf("30.500000, 114.250000", "25.040955, 102.712861"), cards(a, R.id.tv_loc))
    }

    @Test fun aCameraPhotoWithoutGpsIsSkippedAndTheNextStillResolves() {
        // Renames the GPS tag in DJI_0102's bytes so its XMP has no position to read; DJI_0101 is
        // left as it is.
        SuspectTaskScreen.card("DJI_0101.JPG", "DJI_0102.JPG") { name, bytes ->
            if (name != "DJI_0102.JPG") bytes
            else String(bytes, Charsets.ISO_8859_1).replace("drone-dji:Gps", "drone-dji:Gpz").toByteArray(Charsets.ISO_8859_1)
        }
        detect("DJI_0102.JPG", 2, 0.9f)
        detect("DJI_0101.JPG", 1, 0.9f)
        val a = open()
        Host.waitFor { ReviewStore.get("DJI_0101.JPG").hasLocation }
        // The photo without GPS gets no location, and the other one still resolves.
        assertFalse(ReviewStore.get("DJI_0102.JPG").hasLocation)
        a.findViewById<android.view.View>(R.id.btn_expand_map).performClick()
        Host.idleFor(100)
        // The second row shows DJI_0101's position.
        assertEquals("25.040612, 102.712345", cards(a, R.id.tv_loc)[1])
    }
}
