/*
 * Wraps the KISA SEED-CBC routines so strings can be turned into hex cipher text and back. Encrypt
 * takes the UTF-8 bytes of the text and of the key, runs SEED_CBC_Encrypt and hex-encodes the
 * result. Decrypt reverses each of those steps, so a value can only be read back with the same
 * userKey string. Both methods return null instead of throwing.
 */
package kr.peldezo.security

import kr.peldezo.logger
import kr.peldezo.security.kisa.KISA_SEED_CBC
import kr.peldezo.toByteArrayFromHexString
import kr.peldezo.toHexString

object SecurityUtil {
    /**
     * KISA 암/복호화 모듈을 이용한 SEED 암호화된 hex string 만들기
     */
    fun SEED_CBC_encrypt(userKey: String, plain: String?): String? {
        try {
            // Null or empty input skips encryption and falls through to return null, as does any
            // exception from the cipher or the encoding.
            if (!plain.isNullOrEmpty()) {
                val allowedData = plain.toByteArray()
                val keyData = userKey.toByteArray()
                // The IV is built from the same userKey bytes as the key, so decrypt must rebuild
                // both from the identical string.
                val ivData = userKey.toByteArray()
                val cipherByteArray: ByteArray =
                    KISA_SEED_CBC.SEED_CBC_Encrypt(keyData, ivData, allowedData, 0, allowedData.size)
                val cipher = cipherByteArray.toHexString()

                logger.debug("SEED_CBC_encrypt [cipher : $cipher]")

                return cipher
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * KISA 암/복호화 모듈을 이용한 SEED 암호 문자열 복호화하기
     */
    fun SEED_CBC_decrypt(userKey: String, cipher: String?): String? {
        try {
            if (!cipher.isNullOrEmpty()) {
                // The input must be a hex string produced by SEED_CBC_encrypt; text that fails hex
                // parsing or decryption is caught below and yields null.
                val encData = cipher.toByteArrayFromHexString()
                val keyData = userKey.toByteArray()
                val ivData = userKey.toByteArray()
                val plainByteArray: ByteArray =
                    KISA_SEED_CBC.SEED_CBC_Decrypt(keyData, ivData, encData, 0, encData.size)
                // Kotlin's String(ByteArray) decodes as UTF-8, which matches the toByteArray()
                // used when encrypting.
                val plain = String(plainByteArray)

                logger.debug("SEED_CBC_decrypt [dec length : ${plain.length}]")

                return plain
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun test() {
        val cipher = SEED_CBC_encrypt("SEED_USER_KEY_PLACEHOLDER_000000", "테스트 문자입니당.!@#\$%^&*()_+1234567890abcdefghijklmnopqrstuvwxyz")
        println("cipher : $cipher")
        val dec = SEED_CBC_decrypt("SEED_USER_KEY_PLACEHOLDER_000000", cipher)
        println("dec : $dec")
    }
}
