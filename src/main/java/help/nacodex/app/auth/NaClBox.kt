/*
 * Provides public-key authenticated encryption. A Box turns an X25519 agreement into a 32-byte
 * symmetric key once, using HSalsa20. Every box or open call then starts a fresh XSalsa20
 * keystream from that key and a 24-byte nonce. The first 32 keystream bytes key Poly1305 and the
 * rest mask the message, so sealing and opening must draw from the keystream in that same order.
 */
package help.nacodex.app.auth

import java.security.SecureRandom

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * NaCl `crypto_box` (X25519 + XSalsa20-Poly1305), laid out as tweetnacl's
 * box.before/box.after. Built on BouncyCastle's X25519, XSalsa20 and Poly1305
 * primitives, with HSalsa20 implemented here.
 */
object NaClBox {

    /**
     * BouncyCastle reads each key as 32 bytes from offset 0; a failure there throws from
     * construction, outside the try blocks in box and open.
     */
    class Box(theirPublicKey: ByteArray, mySecretKey: ByteArray) {

        /**
         * Computed once per Box and reused for every message, so a nonce must not repeat for the
         * same key pair, since equal nonces give equal keystreams.
         */
        private val sharedKey: ByteArray = run {
            // box.before = HSalsa20(X25519(sk, pk), zeros16).
            val dh = X25519Agreement().run {
                init(X25519PrivateKeyParameters(mySecretKey, 0))
                val secret = ByteArray(32)
                calculateAgreement(X25519PublicKeyParameters(theirPublicKey, 0), secret, 0)
                secret
            }
            ByteArray(32).also { hsalsa20(it, ByteArray(16), dh) }
        }

        /** Seals `message`: MAC(16) ‖ encrypted body, or null on a bad nonce or failure. */
        fun box(message: ByteArray, nonce: ByteArray): ByteArray? {
            // XSalsa20 needs exactly 24 nonce bytes; other sizes return null before any work.
            if (nonce.size != 24) return null
            return try {
                val engine = stream(nonce)
                // First 32 bytes of keystream become the Poly1305 one-time key (crypto_secretbox).
                val polyKey = ByteArray(32).also { engine.processBytes(ByteArray(32), 0, 32, it, 0) }
                // Same engine continues, so the message is masked with keystream from byte 32
                // onward.
                val cipher = ByteArray(message.size).also { engine.processBytes(message, 0, message.size, it, 0) }
                val mac = poly1305(polyKey, cipher)
                // The MAC comes first, so output is message.size + 16 bytes: a 5-byte message
                // seals to 21 bytes, an empty one to the MAC alone.
                mac + cipher
            } catch (e: Exception) {
                null
            }
        }

        /** `ciphertext` = MAC(16) ‖ encrypted body, as produced by `box`; null if the MAC doesn't verify. */
        fun open(ciphertext: ByteArray, nonce: ByteArray): ByteArray? {
            // Anything shorter than a MAC cannot be valid; exactly 16 bytes opens to an empty
            // message.
            if (ciphertext.size < 16 || nonce.size != 24) return null
            return try {
                val mac = ciphertext.copyOfRange(0, 16)
                val cipher = ciphertext.copyOfRange(16, ciphertext.size)
                val engine = stream(nonce)
                // Rebuilding the engine from the same nonce reproduces box's keystream, and
                // drawing the 32 key bytes first leaves it at the offset box encrypted from.
                val polyKey = ByteArray(32).also { engine.processBytes(ByteArray(32), 0, 32, it, 0) }
                // The MAC covers the ciphertext, so a mismatch returns null without ever
                // decrypting the body.
                if (!constantTimeEqual(mac, poly1305(polyKey, cipher))) return null
                ByteArray(cipher.size).also { engine.processBytes(cipher, 0, cipher.size, it, 0) }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A new engine per call restarts the keystream at byte 0 for this nonce.
         */
        private fun stream(nonce: ByteArray): XSalsa20Engine = XSalsa20Engine().apply {
            init(true, ParametersWithIV(KeyParameter(sharedKey), nonce))
        }

        data class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)

        companion object {
            /** Fresh ephemeral Curve25519 keypair. */
            fun keyPair(): KeyPair {
                // BouncyCastle draws the private key from SecureRandom; both encodings are 32
                // bytes.
                val sk = X25519PrivateKeyParameters(SecureRandom())
                return KeyPair(sk.generatePublicKey().encoded, sk.encoded)
            }
        }
    }

    /**
     * Built without a block cipher, Poly1305 takes the 32-byte one-time key directly and yields a
     * 16-byte tag.
     */
    private fun poly1305(key32: ByteArray, message: ByteArray): ByteArray {
        val mac = Poly1305()
        mac.init(KeyParameter(key32))
        mac.update(message, 0, message.size)
        val out = ByteArray(16)
        mac.doFinal(out, 0)
        return out
    }

    /**
     * ORs together the XOR of every byte pair so the loop time does not depend on where the first
     * mismatch lies; only a length difference exits early.
     */
    private fun constantTimeEqual(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    // "expand 32-byte k"
    private val SIGMA = byteArrayOf(101, 120, 112, 97, 110, 100, 32, 51, 50, 45, 98, 121, 116, 101, 32, 107)

    /**
     * HSalsa20: writes the 32-byte subkey for key `k` and 16-byte `in` to `out` —
     * the Salsa20 core's double-rounds WITHOUT the final add-state-back, keeping
     * words 0,5,10,15 and 6,7,8,9.
     */
    internal fun hsalsa20(out: ByteArray, `in`: ByteArray, k: ByteArray) {
        // State layout: constants in words 0, 5, 10 and 15, the key in words 1–4 and 11–14, the
        // 16-byte input in words 6–9.
        val x0 = loadLittleEndianInt(SIGMA, 0)
        val x1 = loadLittleEndianInt(k, 0)
        val x2 = loadLittleEndianInt(k, 4)
        val x3 = loadLittleEndianInt(k, 8)
        val x4 = loadLittleEndianInt(k, 12)
        val x5 = loadLittleEndianInt(SIGMA, 4)
        val x6 = loadLittleEndianInt(`in`, 0)
        val x7 = loadLittleEndianInt(`in`, 4)
        val x8 = loadLittleEndianInt(`in`, 8)
        val x9 = loadLittleEndianInt(`in`, 12)
        val x10 = loadLittleEndianInt(SIGMA, 8)
        val x11 = loadLittleEndianInt(k, 16)
        val x12 = loadLittleEndianInt(k, 20)
        val x13 = loadLittleEndianInt(k, 24)
        val x14 = loadLittleEndianInt(k, 28)
        val x15 = loadLittleEndianInt(SIGMA, 12)

        var o0 = x0
        var o1 = x1
        var o2 = x2
        var o3 = x3
        var o4 = x4
        var o5 = x5
        var o6 = x6
        var o7 = x7
        var o8 = x8
        var o9 = x9
        var o10 = x10
        var o11 = x11
        var o12 = x12
        var o13 = x13
        var o14 = x14
        var o15 = x15

        // Each iteration is a column round then a row round, so 10 iterations give 20 rounds.
        repeat(10) {
            var u: Int
            // columns
            u = o0 + o12; o4 = o4 xor rotl(u, 7)
            u = o4 + o0; o8 = o8 xor rotl(u, 9)
            u = o8 + o4; o12 = o12 xor rotl(u, 13)
            u = o12 + o8; o0 = o0 xor rotl(u, 18)
            u = o5 + o1; o9 = o9 xor rotl(u, 7)
            u = o9 + o5; o13 = o13 xor rotl(u, 9)
            u = o13 + o9; o1 = o1 xor rotl(u, 13)
            u = o1 + o13; o5 = o5 xor rotl(u, 18)
            u = o10 + o6; o14 = o14 xor rotl(u, 7)
            u = o14 + o10; o2 = o2 xor rotl(u, 9)
            u = o2 + o14; o6 = o6 xor rotl(u, 13)
            u = o6 + o2; o10 = o10 xor rotl(u, 18)
            u = o15 + o11; o3 = o3 xor rotl(u, 7)
            u = o3 + o15; o7 = o7 xor rotl(u, 9)
            u = o7 + o3; o11 = o11 xor rotl(u, 13)
            u = o11 + o7; o15 = o15 xor rotl(u, 18)
            // rows
            u = o0 + o3; o1 = o1 xor rotl(u, 7)
            u = o1 + o0; o2 = o2 xor rotl(u, 9)
            u = o2 + o1; o3 = o3 xor rotl(u, 13)
            u = o3 + o2; o0 = o0 xor rotl(u, 18)
            u = o5 + o4; o6 = o6 xor rotl(u, 7)
            u = o6 + o5; o7 = o7 xor rotl(u, 9)
            u = o7 + o6; o4 = o4 xor rotl(u, 13)
            u = o4 + o7; o5 = o5 xor rotl(u, 18)
            u = o10 + o9; o11 = o11 xor rotl(u, 7)
            u = o11 + o10; o8 = o8 xor rotl(u, 9)
            u = o8 + o11; o9 = o9 xor rotl(u, 13)
            u = o9 + o8; o10 = o10 xor rotl(u, 18)
            u = o15 + o14; o12 = o12 xor rotl(u, 7)
            u = o12 + o15; o13 = o13 xor rotl(u, 9)
            u = o13 + o12; o14 = o14 xor rotl(u, 13)
            u = o14 + o13; o15 = o15 xor rotl(u, 18)
        }

        storeLittleEndianInt(out, 0, o0)
        storeLittleEndianInt(out, 4, o5)
        storeLittleEndianInt(out, 8, o10)
        storeLittleEndianInt(out, 12, o15)
        storeLittleEndianInt(out, 16, o6)
        storeLittleEndianInt(out, 20, o7)
        storeLittleEndianInt(out, 24, o8)
        storeLittleEndianInt(out, 28, o9)
    }

    /**
     * Valid for n from 1 to 31; with n = 7 the top 7 bits wrap into the low end.
     */
    private fun rotl(x: Int, n: Int): Int = (x shl n) or (x ushr (32 - n))

    /**
     * Masking with 0xff stops sign extension, so byte -1 contributes 255; bytes 01 02 03 04 load
     * as 0x04030201.
     */
    private fun loadLittleEndianInt(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or
            ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or
            ((b[o + 3].toInt() and 0xff) shl 24)

    /**
     * toByte keeps the low 8 bits, so 0x04030201 stores as bytes 01 02 03 04, the inverse of
     * loadLittleEndianInt.
     */
    private fun storeLittleEndianInt(b: ByteArray, o: Int, v: Int) {
        b[o] = v.toByte()
        b[o + 1] = (v ushr 8).toByte()
        b[o + 2] = (v ushr 16).toByte()
        b[o + 3] = (v ushr 24).toByte()
    }
}
