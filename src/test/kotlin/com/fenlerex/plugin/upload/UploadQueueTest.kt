/*
 * Exercises the process-wide UploadQueue through create, start, progress, fail and done, and reads
 * the outcome from its jobs list. One test also runs a PhotoUploader enqueue whose original file
 * is empty. The queue outlives each test, so setUp first marks every job done and then clears
 * finished jobs, which leaves the list empty. That order matters: clearFinished alone would keep
 * pending and uploading jobs.
 */
package com.fenlerex.plugin.upload

import com.fenlerex.plugin.Host
import com.fenlerex.plugin.main.PluginApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the upload jobs rest on: progress figures, what "clear finished" keeps, and a job whose original is missing. */
@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {

    @Before
    fun setUp() {
        // Marking every job done first is what lets the next clearFinished drop all of them, since
        // pending and uploading jobs would otherwise survive it.
        UploadQueue.jobs.value.forEach { UploadQueue.done(it.id) }
        UploadQueue.clearFinished()
    }

    /**
     * single throws if the id is missing or appears more than once, so each lookup also checks
     * that ids are unique.
     */
    private fun job(id: String) = UploadQueue.jobs.value.single { it.id == id }

    @Test
    fun progressIsCappedAt99UntilDone() {
        val id = UploadQueue.create(UploadType.PHOTO, "a").id
        UploadQueue.progress(id, 512, 1024)
        assertEquals(UploadStatus.UPLOADING, job(id).status)
        // 512 of 1024 bytes gives 50 percent.
        assertEquals(50, job(id).progress)
        UploadQueue.progress(id, 1024, 1024)
        // A full 1024 of 1024 would be 100, but the test expects 99 until done is called.
        assertEquals(99, job(id).progress)
        UploadQueue.progress(id, 10, 0) // unknown total keeps the percent
        assertEquals(99, job(id).progress)
        UploadQueue.fail(id, "x")
        // A failure keeps the last percent, 99, rather than resetting it.
        assertEquals(UploadStatus.FAILED to 99, job(id).status to job(id).progress)
        UploadQueue.done(id)
        assertEquals(100, job(id).progress)
    }

    @Test
    fun clearFinishedKeepsPendingAndUploadingNewestFirst() {
        // The jobs are created in the order a, b, c, d, and b comes before a in the expected list,
        // so the list is newest first.
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { UploadQueue.create(UploadType.PHOTO, it).id }
        UploadQueue.start(b)
        UploadQueue.done(c)
        UploadQueue.fail(d, "x")
        UploadQueue.clearFinished()
        // c (done) and d (failed) are dropped. b (started) and a (still pending) remain.
        assertEquals(listOf(b, a), UploadQueue.jobs.value.map { it.id })
    }

    @Test
    fun changesFromSeveralThreadsAtOnceAreAllKept() {
        val threads = (1..4).map { t ->
            Thread { repeat(500) { UploadQueue.progress(UploadQueue.create(UploadType.PHOTO, "t$t").id, 1, 2) } }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        // 4 threads times 500 creates gives 2000 jobs, so any lost update would leave fewer.
        assertEquals(2000, UploadQueue.jobs.value.size)
        // 1 of 2 bytes gives 50 percent on every job.
        assertTrue(UploadQueue.jobs.value.all { it.progress == 50 })
        setUp()   // the queue is process-wide: leave it empty for later tests
    }

    @Test
    fun emptyOriginalWithoutAircraftCopyFailsAndStaysRetryable() {
        val app = RuntimeEnvironment.getApplication() as PluginApplication
        // A zero-byte original, passed with a null second Item field, is the case the test expects
        // to fail.
        val empty = File(app.filesDir, "DJI_0002.JPG").apply { writeBytes(ByteArray(0)) }
        val results = mutableListOf<String>()
        PhotoUploader.enqueue(app, app.projectRepository, 1, 101, listOf(PhotoUploader.Item(empty.name, null, empty)),
            "近景", UploadType.WORK_ORDER) { ok, msg -> results += "$ok $msg" }
        // Blocks until the enqueue callback has reported at least once.
        Host.waitFor { results.isNotEmpty() }
        val j = UploadQueue.jobs.value.first()
        assertEquals(UploadStatus.FAILED, j.status)
        assertTrue(j.message, j.message.contains("原图不可用"))
        // The failed job can be retried, while an id the queue never made cannot.
        assertTrue(PhotoUploader.canRetry(j.id))
        assertFalse(PhotoUploader.canRetry("no-such-job"))
    }
}
