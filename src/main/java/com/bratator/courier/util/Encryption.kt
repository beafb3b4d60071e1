package com.bratator.courier.util

import java.nio.charset.Charset
import java.security.MessageDigest

private val DIGITS_LOWER = charArrayOf(
    '0', '1', '2', '3', '4', '5',
    '6', '7', '8', '9', 'a', 'b',
    'c', 'd', 'e', 'f'
)

private val DIGITS_UPPER = charArrayOf(
    '0', '1', '2', '3', '4', '5',
    '6', '7', '8', '9', 'A', 'B',
    'C', 'D', 'E', 'F'
)

/**
 * MD5加密
 * @param data String 明文
 * @return String 密文
 */
fun encryptMD5(data: String): String {
    // On any exception the plain input is returned unchanged in place of the digest.
    var md5Str = data
    try {
        val md: MessageDigest = MessageDigest.getInstance("MD5")
        md.reset()
        val charset: Charset = Charset.forName("UTF-8")
        md.update(data.toByteArray(charset))
        // 16-byte digest, so 32 lowercase hex characters.
        md5Str = toHexString(md.digest())
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return md5Str
}

//计算sha-256
fun encryptSHA256(data: String, toUpperCase: Boolean): String {
    // On any exception the plain input is returned unchanged in place of the digest.
    var hashString: String = data
    try {
        val md = MessageDigest.getInstance("SHA-256")
        md.reset()
        val charset: Charset = Charset.forName("UTF-8")
        md.update(data.toByteArray(charset))
        // 32-byte digest, so 64 hex characters in the requested case.
        hashString = encodeHexString(md.digest(), if (toUpperCase) DIGITS_UPPER else DIGITS_LOWER)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return hashString
}

fun toHexString(byteArray: ByteArray): String {
    val stringBuilder = StringBuilder()
    byteArray.forEach {
        // Masking maps a negative byte to 0..255: byte -1 gives "ff", not "ffffffff".
        val hex = Integer.toHexString(0xFF and it.toInt())
        // Pads single digits so each byte is two characters: 0x0a gives "0a".
        if (hex.length == 1) {
            stringBuilder.append("0").append(hex)
        } else {
            stringBuilder.append(hex)
        }
    }
    return stringBuilder.toString()
}

/**
 * @param data Byte 数组
 * @param toDigits CharArray DIGITS_LOWER OR DIGITS_UPPER
 * @return String
 */
fun encodeHexString(data: ByteArray, toDigits: CharArray): String {
    return String(encodeHex(data, toDigits))
}

/**
 * @param data ByteArray Byte 数组
 * @param toDigits CharArray DIGITS_LOWER OR DIGITS_UPPER
 * @return CharArray
 */
fun encodeHex(data: ByteArray, toDigits: CharArray): CharArray {
    val length: Int = data.size
    // Two characters per byte.
    val out = CharArray(length shl 1)
    var i = 0
    var j = 0
    val highNibbleMask = 0xF0
    val lowNibbleMask = 0x0F
    while (i < length) {
        // Infix calls run left to right, so this is (0xF0 and byte) ushr 4, the high nibble: 0xA7
        // gives 0xA0, then 0xA.
        out[j++] = toDigits[highNibbleMask and data[i].toInt() ushr 4]
        // Low nibble: 0xA7 gives 0x7. toDigits needs at least 16 entries.
        out[j++] = toDigits[lowNibbleMask and data[i].toInt()]
        ++i
    }
    return out
}

/**
 * Extension form of [encryptMD5].
 */
@JvmName("encryptMD5Of")
fun String.encryptMD5(): String = encryptMD5(this)

/**
 * The password hash sent at login; the same MD5 that register and password change send.
 */
fun String.passwordEncryption(): String = encryptMD5(this)
