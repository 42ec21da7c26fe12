package com.fenlerex.plugin.label

import android.graphics.RectF
import com.fenlerex.plugin.data.model.LabelBox
import com.fenlerex.plugin.data.model.PhotoGeo
import com.fenlerex.plugin.ui.project.LabelNav
import com.fenlerex.plugin.utils.GeoUtils
import com.fenlerex.plugin.utils.PhotoGeoReader
import com.fenlerex.plugin.utils.PhotoProjector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** The rules the label screen rests on: paging, reading a camera-card photo's geo data, and projecting pixels to the ground. */
@RunWith(RobolectricTestRunner::class)
class LabelRulesTest {

    /** A nadir photo like the camera card's: 160×120 px, 24 mm (35 mm equivalent), 52.3 m above ground. */
    private val nadir = PhotoGeo("a.jpg", lat = 25.040612, lon = 102.712345, relativeAltitude = 52.3,
        gimbalYaw = 0.0, gimbalPitch = -90.0, imageWidth = 160, imageHeight = 120, focal35 = 24.0)

    @Test
    fun labelNavStopsAtTheEndsAndCountsOnlyLongSequences() {
        LabelNav.set(listOf(LabelNav.Entry("a.jpg"), LabelNav.Entry("b.jpg", localPath = "/x/b.jpg"), LabelNav.Entry("c.jpg")))
        assertNull(LabelNav.neighbor("a.jpg", -1))
        assertEquals("/x/b.jpg", LabelNav.neighbor("a.jpg", +1)?.localPath)
        assertNull(LabelNav.neighbor("c.jpg", +1))
        assertNull(LabelNav.neighbor("z.jpg", +1))
        assertEquals("2 / 3", LabelNav.position("b.jpg"))
        LabelNav.set(listOf(LabelNav.Entry("a.jpg")))
        assertNull(LabelNav.position("a.jpg"))
    }

    @Test
    fun aLabelBoxSurvivesSerialization() {
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(LabelBox(RectF(1f, 2f, 3f, 4f), "poppy", 0.8f)) } }
        val back = ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject() as LabelBox
        assertEquals(RectF(1f, 2f, 3f, 4f) to "poppy", back.rect to back.label)
        assertEquals(0.8f, back.conf, 0f)
    }

    @Test
    fun readsDroneXmpAndExifOfACameraCardPhoto() {
        val g = PhotoGeoReader.read(File("stubs/camera-card/DJI_0003.JPG"))
        assertEquals(25.040955, g.lat, 1e-9)
        assertEquals(102.712861, g.lon, 1e-9)
        assertEquals(53.0, g.relativeAltitude!!, 1e-9)
        assertEquals(-45.0, g.gimbalPitch!!, 1e-9)
        assertEquals(36.0, g.gimbalYaw!!, 1e-9)
        assertTrue(g.hasLrfTarget)
        assertEquals(25.041240, g.lrfLat!!, 1e-9)
        // With a laser target the height above ground is the shot's altitude minus the target's.
        assertEquals(1936.1 - 1884.2, g.heightAboveGround!!, 1e-6)
        assertEquals("2026-05-12T10:21:18", g.createDate)
        assertEquals(160, g.imageWidth)
        assertEquals(120, g.imageHeight)
        assertEquals(24.0, g.focal35!!, 1e-9)
        assertEquals(1.0, g.digitalZoom!!, 1e-9)
        assertTrue(PhotoProjector.canProject(g))

        val noLrf = PhotoGeoReader.read(File("stubs/camera-card/DJI_0001.JPG"))
        assertFalse(noLrf.lrfValid)
        assertEquals(52.3, noLrf.heightAboveGround!!, 1e-9)
    }

    @Test
    fun projectsPixelsOntoTheGround() {
        // Nadir: the image centre is straight below, the top edge lies north when the gimbal faces north.
        val c = PhotoProjector.center(nadir)!!
        assertTrue(GeoUtils.distanceMeters(c.lat, c.lon, nadir.lat, nadir.lon) < 0.01)
        val top = PhotoProjector.project(nadir, 80.0, 0.0)!!
        assertTrue(top.lat > nadir.lat)
        assertEquals(nadir.lon, top.lon, 1e-7)
        // Half the height (60 px) at a focal length of 24/36 × 160 px, 52.3 m up.
        assertEquals(52.3 * 60 / (24.0 / 36 * 160), GeoUtils.distanceMeters(nadir.lat, nadir.lon, top.lat, top.lon), 0.05)
        assertEquals(52.3 / (24.0 / 36 * 160), PhotoProjector.groundResolution(nadir)!!, 1e-9)

        // Facing east, pitched 45° down: the centre lands as far east as the camera is high.
        val east = nadir.copy(gimbalYaw = 90.0, gimbalPitch = -45.0)
        val ce = PhotoProjector.center(east)!!
        assertEquals(nadir.lat, ce.lat, 1e-7)
        assertTrue(ce.lon > nadir.lon)
        assertEquals(52.3, GeoUtils.distanceMeters(nadir.lat, nadir.lon, ce.lat, ce.lon), 0.05)

        val fp = PhotoProjector.footprint(nadir)!!
        assertEquals(4, fp.size)
        assertTrue(fp[0].lat > nadir.lat && fp[0].lon < nadir.lon) // top left: north-west
        assertTrue(fp[2].lat < nadir.lat && fp[2].lon > nadir.lon) // bottom right: south-east
    }

    @Test
    fun laserTargetAnchorsAndLimitsStopProjection() {
        val lrf = nadir.copy(lrfValid = true, lrfLat = 25.040700, lrfLon = 102.712400)
        val c = PhotoProjector.center(lrf)!!
        assertTrue(c.fromLrf)
        assertEquals(25.040700, c.lat, 1e-12)
        // A box in the middle of the photo is moved onto the laser target.
        val p = PhotoProjector.project(lrf, 80.0, 60.0)!!
        assertTrue(GeoUtils.distanceMeters(p.lat, p.lon, 25.040700, 102.712400) < 0.01)
        // A target more than 300 m from the geometric centre is not trusted.
        val far = nadir.copy(lrfValid = true, lrfLat = 25.050000, lrfLon = 102.712345)
        val pf = PhotoProjector.project(far, 80.0, 60.0)!!
        assertTrue(GeoUtils.distanceMeters(pf.lat, pf.lon, nadir.lat, nadir.lon) < 0.01)

        // Near horizontal, no focal length, no height: nothing to project.
        val level = nadir.copy(gimbalPitch = -10.0)
        assertFalse(PhotoProjector.canProject(level))
        assertNull(PhotoProjector.center(level))
        assertNull(PhotoProjector.footprint(level))
        assertNull(PhotoProjector.center(nadir.copy(focal35 = null)))
        assertNull(PhotoProjector.center(nadir.copy(relativeAltitude = 0.5)))
        // A ray reaching the ground more than 5 km away is dropped.
        val shallow = nadir.copy(gimbalPitch = -16.0, relativeAltitude = 2000.0)
        assertTrue(PhotoProjector.canProject(shallow))
        assertNull(PhotoProjector.project(shallow, 80.0, 60.0))
        assertNotNull(PhotoProjector.project(shallow.copy(relativeAltitude = 1000.0), 80.0, 60.0))
    }
}
