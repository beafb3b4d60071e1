/*
 * Wraps Base64, message digests, and DES and AES text encryption, and returns every hash and
 * ciphertext as a hex string produced by StringKit. The text and hash helpers catch exceptions,
 * log them and return null. Empty input to Base64 or digest returns null, and empty input to sha
 * or md5 returns an empty string. DES and AES fall back to a key built from device and app
 * identifiers when none is given, which relies on the context set through BestKit.init. Encryption
 * returns hex, and decryption expects that same hex and returns UTF-8 text.
 */
package com.ixvoro.android.kit.core;

import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CipherKit extends BestKit {

    // 算法的名字
    private static final String ALGORITHM_MD5 = "MD5";
    // The default algorithm for sha when none is given, and also the hash that turns any AES key
    // string into 32 key bytes.
    private static final String ALGORITHM_SHA = "SHA-256";

    private static final String ALGORITHM_DES = "DES";
    private static final String ALGORITHM_AES = "AES";
    // CBC mode needs an IV of exactly one block, 16 bytes for AES, for both encryption and
    // decryption.
    private static final String CIPHER_AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    CipherKit() {
    }

    //************************************    Base64加密解密算法 s  **************************************

    /**
     * 普通的base64加密
     *
     * @param data 数据
     * @return 加密后的字符串
     */
    public byte[] toBase64(byte[] data) {
        return toBase64(data, Base64.NO_WRAP);
    }

    // flags are android.util.Base64 flags. NO_WRAP, which the one-argument overloads use, emits no
    // line breaks.
    public byte[] toBase64(byte[] data, int flags) {
        if (data == null || data.length == 0) {
            return null;
        }
        return Base64.encode(data, flags);
    }

    /**
     * 普通的base64解密
     *
     * @param text 需要解密的串
     * @return 解密后的数据
     */
    public byte[] fromBase64(String text) {
        return fromBase64(text, Base64.NO_WRAP);
    }

    public byte[] fromBase64(String text, int flags) {
        if (isEmpty(text)) {
            return null;
        }
        return Base64.decode(text, flags);
    }

    //************************************    Base64加密解密算法 e  **************************************


    //************************************    摘要算法 s  **************************************

    /**
     * 使用指定算法计算输入数据的摘要
     *
     * @param input     数据源
     * @param algorithm 算法名字
     * @return 返回摘要数据，输入为空时返回null
     */
    public byte[] digest(byte[] input, String algorithm) throws Exception {
        // Null or empty input yields null rather than the digest of zero bytes. An unknown
        // algorithm name makes getInstance throw NoSuchAlgorithmException to the caller.
        if (isNotNull(input) && input.length > 0) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return md.digest(input);
        }
        return null;
    }

    public String sha(String input, String algorithm) {
        return sha(io().toByte(input), algorithm);
    }

    /**
     * 使用SHA加密
     *
     * @param input     数据
     * @param algorithm 算法名字
     * @return 返回加密后的十六进制字符串
     */
    public String sha(byte[] input, String algorithm) {
        try {
            if (input == null || input.length == 0) {
                return "";
            }
            // A null or empty algorithm defaults to SHA-256. Any other name is passed unchanged to
            // MessageDigest.
            if (isEmpty(algorithm)) {
                algorithm = ALGORITHM_SHA;
            }
            return string().toHex(digest(input, algorithm));
        } catch (Exception e) {
            log(e);
        }

        return null;
    }

    /**
     * 使用MD5加密
     *
     * @param input 数据
     * @return 返回加密后的十六进制字符串
     */
    public String md5(String input) {
        return md5(io().toByte(input));
    }

    /**
     * 使用MD5加密
     *
     * @param input 数据
     * @return 返回加密后的十六进制字符串
     */
    public String md5(byte[] input) {
        try {
            if (input == null || input.length == 0) {
                return "";
            }
            return string().toHex(digest(input, ALGORITHM_MD5));
        } catch (Exception e) {
            log(e);
        }

        return null;
    }

    /**
     * 使用MD5加密输入流中的内容
     *
     * @param inputStream 输入流
     * @return 利用MD5加密后的字符串
     */
    public String md5(InputStream inputStream) {
        try {
            // Feeds the stream in 1024-byte chunks so that large inputs need not fit in memory.
            // The stream is closed in finally, even on error, so the caller cannot read from it
            // afterwards.
            byte[] bytes = new byte[1024];
            int readSize;
            // 分段读取并更新摘要
            MessageDigest md5 = MessageDigest.getInstance(ALGORITHM_MD5);
            while ((readSize = inputStream.read(bytes)) > 0) {
                md5.update(bytes, 0, readSize);
            }
            // 获取摘要
            return string().toHex(md5.digest());
        } catch (Exception exception) {
            log(exception);
        } finally {
            io().close(inputStream);
        }

        return null;
    }

    //************************************    摘要算法 e  **************************************


    //************************************    DES加密解密算法 s  *************************************

    private String defaultKey() {
        // Concatenates the hardware name, Android ID, serial and signing certificate, skipping any
        // that are empty, and returns the md5 hex of the result. The key therefore depends on this
        // device and this app's signature, so data encrypted with the default key decrypts only
        // where those values match.
        StringBuilder sb = new StringBuilder();

        String hardware = Build.HARDWARE;
        if (isNotEmpty(hardware)) {
            sb.append(hardware);
        }

        String androidId = phone().getAndroidId(getContext());
        if (isNotEmpty(androidId)) {
            sb.append(androidId);
        }

        String serial = phone().getSerial(getContext());
        if (isNotEmpty(serial)) {
            sb.append(serial);
        }

        Signature signature = apk().getSignature(getContext());
        if (isNotNull(signature)) {
            sb.append(signature.toCharsString());
        }

        return md5(sb.toString());
    }

    public String des(String text, boolean encode) {
        return des(text, null, encode);
    }

    public String des(String text, String key, boolean encode) {
        return des(text, key, encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
    }

    /**
     * DES加密解密
     *
     * @param text    待加密的内容
     * @param key     密钥
     * @param encrypt 加密或解密模式
     * @return 返回处理之后的数据，解密返回原文采用<strong>UTF-8</strong>编码
     */
    @SuppressWarnings("all")
    private String des(String text, String key, int encrypt) {
        try {
            if (isEmpty(text)) {
                return null;
            }

            // 设置密码
            if (isEmpty(key)) {
                key = defaultKey();
            }

            // 得到加密对象Cipher
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            // DESKeySpec reads only the first 8 bytes, which here are the first 8 Base64
            // characters of the key and encode its first 6 bytes. A key of 1 to 3 bytes encodes to
            // only 4 characters, so the constructor throws and des returns null.
            DESKeySpec desKeySpec = new DESKeySpec(toBase64(key.getBytes()));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM_DES);
            SecretKey secretKey = factory.generateSecret(desKeySpec);

            cipher.init(encrypt, secretKey);

            // Encryption reads the text as UTF-8 and returns hex. Decryption expects that hex form
            // and parses it back to bytes before decrypting.
            if (encrypt == Cipher.ENCRYPT_MODE) {
                byte[] result = cipher.doFinal(text.getBytes(UTF_8));
                return string().toHex(result);
            } else {
                byte[] byteToHex = string().hexToBytes(text);
                return new String(cipher.doFinal(byteToHex), UTF_8);
            }
        } catch (Exception e) {
            log(e);
        }

        return null;
    }

    //************************************    DES加密解密算法 e  *************************************


    //************************************  AES加密解密算法 s  *************************************

    public String aes(String text, boolean encrypt) {
        return aes(text, null, encrypt);
    }

    public String aes(String text, String key, boolean encrypt) {
        return aes(text, key, null, encrypt);
    }

    public String aes(String text, String key, String iv, boolean encrypt) {
        return aes(text, key, iv, encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
    }

    /**
     * 使用AES加密解密
     * 以密钥的SHA-256摘要作为AES秘钥，未指定向量时使用全零向量
     *
     * @param text    待处理的内容
     * @param key     密钥
     * @param encrypt 加密或解密
     * @return 返回处理之后的数据
     */
    @SuppressWarnings("all")
    private String aes(String text, String key, String iv, int encrypt) {
        try {
            if (isEmpty(text)) {
                return null;
            }

            if (isEmpty(key)) {
                key = defaultKey();
            }

            Cipher cipher = Cipher.getInstance(CIPHER_AES_TRANSFORMATION);
            byte[] bytes = key.getBytes();
            // The key string, taken in the platform default charset, is hashed to 32 bytes, which
            // gives an AES-256 key from a key of any length.
            SecretKeySpec secretKeySpec = new SecretKeySpec(digest(bytes, ALGORITHM_SHA), ALGORITHM_AES);
            IvParameterSpec ivParameterSpec;
            if (isNotEmpty(iv)) {
                // A supplied iv must encode to exactly 16 bytes. Any other length makes
                // cipher.init throw, and the method then returns null.
                ivParameterSpec = new IvParameterSpec(iv.getBytes());
            } else {
                int blockSize = cipher.getBlockSize();
                ivParameterSpec = new IvParameterSpec(new byte[blockSize]);
            }
            cipher.init(encrypt, secretKeySpec, ivParameterSpec);

            // Both directions must use the same key and iv. Decryption takes the hex produced by
            // encryption and returns the plain text decoded as UTF-8.
            if (encrypt == Cipher.DECRYPT_MODE) {
                byte[] byteToHex = string().hexToBytes(text);
                return new String(cipher.doFinal(byteToHex), UTF_8);
            } else {
                byte[] doFinal = cipher.doFinal(text.getBytes(UTF_8));
                return string().toHex(doFinal);
            }
        } catch (Exception e) {
            log(e);
        }

        return null;
    }

    //************************************  AES加密解密算法 e  *************************************
}
