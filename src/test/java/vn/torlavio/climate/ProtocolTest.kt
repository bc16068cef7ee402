/*
 * Plain JUnit tests, run without Robolectric, of the wire formats. They cover an Intel HEX round
 * trip across the 64 KB line, Stk500 talking to a scripted bootloader, parsing a climate frame
 * with AcState, and the version compare and signature check in LuxApi. ScriptIo answers each
 * written frame at once by queueing a junk frame and then a proper reply, which read hands back.
 */
package vn.torlavio.climate

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.torlavio.climate.net.LuxApi
import vn.torlavio.climate.protocol.AcState
import vn.torlavio.climate.serial.IntelHex
import vn.torlavio.climate.serial.Stk500

/** The wire formats the jobs rest on: Intel HEX, STK500v2 framing, `#0` frames, LuxApi checks. */
class ProtocolTest {
    @Test fun intelHexRoundTripsAcrossA64kBoundaryAndRefusesBadChecksum() {
        val data = ByteArray(0x10040) { (it * 31 + 7).toByte() }
        // Encoding only 0xFFE0 to 0x10040 crosses 0x10000, so the output needs an extended linear
        // address record (type 04, ":02000004").
        val hex = IntelHex.encode(data, 0xFFE0, 0x10040)
        assertTrue(hex.lines().any { it.startsWith(":02000004") })
        assertTrue(hex.trimEnd().endsWith(":00000001FF"))
        val (img, end) = IntelHex.decode(hex)
        assertEquals(0x10040, end)
        assertArrayEquals(data.copyOfRange(0xFFE0, 0x10040), img.copyOfRange(0xFFE0, 0x10040))
        // The first data byte at 0xFFE0 is (65504*31+7) mod 256 = 0x27. Replacing it with 00
        // leaves that record's checksum wrong, so decode must throw IOException.
        val bad = hex.replaceFirst(Regex(":10FFE000(..)"), ":10FFE000" + "00")
        assertTrue(runCatching { IntelHex.decode(bad) }.exceptionOrNull() is IOException)
    }

    /** A bootloader on a script: [answer] gives each request's reply body, sent after a corrupt frame. */
    private class ScriptIo(val answer: (ByteArray) -> ByteArray) : Stk500.Io {
        val sent = ArrayList<ByteArray>()
        private val pending = ArrayDeque<Byte>()
        // Header and body of a frame whose checksum is wrong: the reader must re-sync past it.
        private val junk = byteArrayOf(0x1B, 1, 0, 2, 0x0E, 0x1B, 0, 0x55)
        override fun write(b: ByteArray) {
            sent += b
            // Skips the 5-byte header and the trailing checksum to pass only the request body to
            // answer. The reply is then framed with the request's sequence byte b[1] and queued
            // behind the junk.
            val body = b.copyOfRange(5, b.size - 1)
            (junk + Stk500(this).frame(answer(body), b[1].toInt() and 0xFF)).forEach { pending.addLast(it) }
        }
        override fun read(buf: ByteArray, timeoutMs: Int): Int {
            var n = 0
            // Hands back queued bytes up to buf.size, and returns 0 when nothing is queued.
            while (n < buf.size && pending.isNotEmpty()) buf[n++] = pending.removeFirst()
            return n
        }
    }

    @Test fun stk500ReadsSignatureAndFlashAndResyncsPastBadFrame() {
        val sig = byteArrayOf(0x1E, 0x98.toByte(), 0x01)
        var block = 0
        val io = ScriptIo { req ->
            when (req[0].toInt()) {
                // req[4] chooses which of the three signature bytes to return, so signature() must
                // send one request per byte.
                0x1B -> byteArrayOf(0x1B, 0, sig[req[4].toInt()], 0)
                // Every flash read returns 256 bytes that all equal the block counter, and the
                // counter then increments: block 0 holds 0s and block 5 holds 5s.
                0x14 -> byteArrayOf(0x14, 0) + ByteArray(256) { block.toByte() }.also { block++ } + 0
                else -> byteArrayOf(req[0], 0)
            }
        }
        val stk = Stk500(io)
        assertArrayEquals(sig, stk.signature())
        // sent[0] to sent[2] are the signature requests, and the third one asks for byte index 2.
        assertArrayEquals(byteArrayOf(0x1B, 4, 0x30, 0, 2, 0), io.sent[2].copyOfRange(5, 11))
        val flash = stk.readFlash { }
        // sent[3] is the first request readFlash sends, and sent[4] is its first 256-byte read.
        assertArrayEquals(byteArrayOf(0x06, 0x80.toByte(), 0, 0, 0), io.sent[3].copyOfRange(5, 10))
        assertArrayEquals(byteArrayOf(0x14, 1, 0, 0x20), io.sent[4].copyOfRange(5, 9))
        assertEquals(Stk500.FLASH_SIZE, flash.size)
        // Offset 5*256+17 = 1297 lies in the sixth block read, which the script filled with 5, so
        // blocks are read in order from the start.
        assertEquals(5.toByte(), flash[5 * 256 + 17])
    }

    @Test fun acFrameOf14FieldsFillsBothZonesFanAndDefrost() {
        // A frame with 14 fields; the asserts pin down where the fans, temperatures and on flags
        // land.
        val s = AcState.parse("#0,0,1,0,1,0,1,2,23.5,4,1,3,21.0,6,1&", AcState())!!
        assertEquals(4, s.driver.fan)
        assertEquals(6, s.passenger.fan)
        assertTrue(s.driver.on && s.passenger.on && s.defrost && s.ac && s.recirc)
        assertEquals(23.5f, s.driver.temp)
        // A frame with too few fields parses to null and does not change the state passed in.
        assertNull(AcState.parse("#0,1,1,1&", s))
    }

    @Test fun isNewerComparesDottedVersions() {
        // Segments compare as numbers, so 10 > 9 makes "1.10.0" newer, which a text compare would
        // not.
        assertTrue(LuxApi.isNewer("1.10.0", "1.9.3"))
        // "1.2" does not count as newer than "1.2.0", and "1.2.9" is older than "1.3" even though
        // it has more segments.
        assertFalse(LuxApi.isNewer("1.2", "1.2.0"))
        assertFalse(LuxApi.isNewer("1.2.9", "1.3"))
    }

    @Test fun verifyAcceptsSignedPayloadAndRefusesOneChangedByte() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val data = "firmware image".toByteArray()
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(data); sign() }
        val b64 = Base64.getEncoder()
        val pub = b64.encodeToString(keys.public.encoded)
        // verify takes the data, its SHA-256 hex, a Base64 signature and the Base64 X.509-encoded
        // public key.
        assertTrue(LuxApi.verify(data, LuxApi.sha256Hex(data), b64.encodeToString(sig), pub))
        val changed = data.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertFalse(LuxApi.verify(changed, LuxApi.sha256Hex(changed), b64.encodeToString(sig), pub))
        // The right data with the hash of other data also fails, so verify checks the hash against
        // the data as well as the signature.
        assertFalse(LuxApi.verify(data, LuxApi.sha256Hex(changed), b64.encodeToString(sig), pub))
    }
}
