/*
 * Stand-in for KISA's SEED-CBC module (kr.peldezo.security.kisa.KISA_SEED_CBC), which no registry
 * here serves: SEED in CBC mode with PKCS#7 padding, handing on to BouncyCastle's SEED engine.
 */
package kr.peldezo.security.kisa

import org.bouncycastle.crypto.engines.SEEDEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

object KISA_SEED_CBC {
    private const val BLOCK = 16

    @JvmStatic
    fun SEED_CBC_Encrypt(pbszUserKey: ByteArray, pbszIV: ByteArray, message: ByteArray, offset: Int, length: Int): ByteArray =
        process(true, pbszUserKey, pbszIV, message, offset, length)

    @JvmStatic
    fun SEED_CBC_Decrypt(pbszUserKey: ByteArray, pbszIV: ByteArray, message: ByteArray, offset: Int, length: Int): ByteArray =
        process(false, pbszUserKey, pbszIV, message, offset, length)

    /**
     * The key and the IV are the first 16 bytes of the given ones.
     */
    private fun process(encrypt: Boolean, key: ByteArray, iv: ByteArray, message: ByteArray, offset: Int, length: Int): ByteArray {
        val cipher = PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(SEEDEngine()), PKCS7Padding())
        cipher.init(encrypt, ParametersWithIV(KeyParameter(key.copyOf(BLOCK)), iv.copyOf(BLOCK)))
        val out = ByteArray(cipher.getOutputSize(length))
        val size = cipher.processBytes(message, offset, length, out, 0)
        return out.copyOf(size + cipher.doFinal(out, size))
    }
}
