/*
 * Checks that each attachment kind sent from alice to bob through the stub server arrives intact.
 * Each test logs alice in, runs a send through the send helper, which records the last upload
 * progress and the finish result, and then delivered checks the message state, the uploaded bytes
 * and bob's stored attachment. The image test covers plain and compressed uploads, the video test
 * covers snapshot URLs and compression that either has no work or fails, and a refused upload must
 * fail the message without reaching bob.
 */
package com.privibex

import android.graphics.Bitmap
import android.media.MediaFormat
import com.privibex.model.YIMEnum_ConversationType.P2P
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.util.Random
import java.util.concurrent.atomic.AtomicLong

class AttachmentTest : SdkTest() {
    /**
     * Holds the finish result together with the last upload progress seen before it.
     */
    private class Sent(val ok: Boolean, val message: YIMMessage, val msg: String, val progress: Long)

    private fun file(name: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * The fixed seed gives the same random pixels every run; such noise barely compresses as PNG,
     * so the compressed JPEG is expected to come out smaller.
     */
    private fun noisePng(name: String, side: Int) = File(context.cacheDir, name).apply {
        val random = Random(1)
        val bitmap = Bitmap.createBitmap(IntArray(side * side) { random.nextInt() }, side, side, Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Before
    fun loginAlice() {
        init()
        login("alice")
    }

    /** Runs the send with an upload and a finish callback and waits for the finish. */
    private fun send(start: ((YIMMessage, Long, Long) -> Unit, (Boolean, YIMMessage, Int, String) -> Unit) -> Unit): Sent {
        // Keeps only the latest current value from the upload callback; finish snapshots it into
        // Sent.
        val progress = AtomicLong()
        var sent: Sent? = null
        start({ _, current, _ -> progress.set(current) }, { ok, message, _, msg -> sent = Sent(ok, message, msg, progress.get()) })
        // Returns what await yields for sent, with 20000 as its limit.
        return await(20000) { sent }
    }

    /**
     * Asks the stub server's admin endpoint to run queryMessages as bob for his conversation with
     * alice and returns the messages array.
     */
    private fun bobsHistory() = JSONObject(StubServer.admin("as", """{"accid":"bob","event":"queryMessages","data":
        {"conversationType":"0","conversationID":"alice","limit":"10","queryDirection":"1"}}""")).getJSONObject("data").getJSONArray("messages")

    /** Checks the sent message against the bucket and bob's history; returns the uploaded bytes and bob's attachment. */
    private fun delivered(sent: Sent): Pair<ByteArray, JSONObject> {
        assertTrue(sent.msg, sent.ok)
        assertEquals(YIMEnum_MessageState.Success_UnRead, sent.message.messageState)
        val url = sent.message.attachment!!.url
        // The last reported progress must equal the attachment size, so the upload reported its
        // full length.
        assertEquals(sent.message.attachment!!.size, sent.progress)
        // The uploaded URL must appear, quoted, in alice's server-side state.
        assertTrue(StubServer.state("alice").contains("\"$url\""))
        // Only the first entry of bob's history is checked.
        val attachment = bobsHistory().getJSONObject(0).getJSONObject("attachment")
        assertEquals(url, attachment.getString("url"))
        // Downloads the uploaded object so callers can compare its bytes with the source.
        return URL(url).readBytes() to attachment
    }

    @Test
    fun imageIsUploadedAsItIsOrAsLubansJpeg() {
        val png = noisePng("small.png", 8)
        // Destructuring keeps only the uploaded bytes from the pair.
        val (bytes) = delivered(send { upload, finish ->
            YIM.messageManager.sendImageMessage(P2P, "bob", png.path, compress = false, callback_upload = upload, callback_finish = finish)
        })
        assertArrayEquals(png.readBytes(), bytes)

        val big = noisePng("big.png", 300)
        val (jpeg) = delivered(send { upload, finish ->
            YIM.messageManager.sendImageMessage(P2P, "bob", big.path, compress = true, callback_upload = upload, callback_finish = finish)
        })
        // Compression must leave exactly one file in compress/image, and that file is what was
        // uploaded; single throws otherwise.
        assertArrayEquals(File(context.filesDir, "compress/image").listFiles()!!.single().readBytes(), jpeg)
        // FF D8 is the JPEG start-of-image marker, so the upload is a JPEG smaller than the source
        // PNG.
        assertTrue(jpeg.size < big.length() && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }

    @Test
    fun audioIsUploadedWithItsDuration() {
        val audio = file("voice.m4a")
        val (bytes, attachment) = delivered(send { upload, finish ->
            YIM.messageManager.sendAudioMessage(P2P, "bob", audio.path, 3000, callback_upload = upload, callback_finish = finish)
        })
        assertArrayEquals(audio.readBytes(), bytes)
        // The duration given to the send reaches bob unchanged inside ext.
        assertEquals(3000, attachment.getJSONObject("ext").getLong("duration"))
    }

    @Test
    fun videoIsUploadedWithItsSnapshotUrl() {
        val video = file("clip.mp4")
        ShadowMediaMetadataRetriever.addFrame(video.path, -1L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val (bytes, attachment) = delivered(send { upload, finish ->
            YIM.messageManager.sendVideoMessage(P2P, "bob", video.path, compress = false, duration = 2000, callback_upload = upload, callback_finish = finish)
        })
        assertArrayEquals(video.readBytes(), bytes)
        assertEquals(2000, attachment.getJSONObject("ext").getLong("duration"))
        // The cover image is the uploaded URL plus a snapshot query, not a separately uploaded
        // file.
        assertTrue(attachment.getJSONObject("ext").getString("image").startsWith(attachment.getString("url") + "?x-oss-process=video/snapshot,"))

        // Robolectric's extractor finds no track to compress, so the Transcoder needs no work and the source goes up.
        val (same) = delivered(send { upload, finish ->
            YIM.messageManager.sendVideoMessage(P2P, "bob", video.path, compress = true, duration = 2000, callback_upload = upload, callback_finish = finish)
        })
        assertArrayEquals(video.readBytes(), same)
        // Pins the exact snapshot URL built for key v and 500.
        assertEquals("v?x-oss-process=video/snapshot,w_0,t_500,m_fast,f_jpg,ar_auto", _YIMSDK.oss.buildSnapshotUrl("v", 500))

        // A 4x4 AVC track without samples makes the Transcoder fail; the source goes up as it is.
        val failing = file("failing.mp4", byteArrayOf(4, 5, 6))
        ShadowMediaMetadataRetriever.addFrame(failing.path, -1L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // Maps any file descriptor back to this path so the shadow extractor finds the track added
        // next.
        DataSource.setFileDescriptorTransform { _, _ -> failing.path }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(failing.path), MediaFormat.createVideoFormat("video/avc", 4, 4), ByteArray(16))
        val (kept) = delivered(send { upload, finish ->
            YIM.messageManager.sendVideoMessage(P2P, "bob", failing.path, compress = true, duration = 2000, callback_upload = upload, callback_finish = finish)
        })
        assertArrayEquals(failing.readBytes(), kept)
    }

    @Test
    fun fileIsUploadedWithItsName() {
        val doc = file("notes.txt", "hello".toByteArray())
        val (bytes, attachment) = delivered(send { upload, finish ->
            YIM.messageManager.sendFileMessage(P2P, "bob", doc.path, "notes.txt", callback_upload = upload, callback_finish = finish)
        })
        assertArrayEquals(doc.readBytes(), bytes)
        assertEquals("notes.txt", attachment.getJSONObject("ext").getString("name"))
    }

    @Test
    fun refusedUploadFailsTheMessage() {
        // Makes the stub server refuse the uploads that follow in this test.
        StubServer.admin("refuse_upload", """{"refuse":true}""")
        val sent = send { upload, finish ->
            YIM.messageManager.sendFileMessage(P2P, "bob", file("notes.txt").path, "notes.txt", callback_upload = upload, callback_finish = finish)
        }
        assertFalse(sent.ok)
        // The failure text from the upload reaches finish as is.
        assertEquals("file upload error:upload refused", sent.msg)
        assertEquals(YIMEnum_MessageState.Fail, sent.message.messageState)
        // Bob must have received nothing.
        assertEquals(0, bobsHistory().length())
    }
}
