/*
 * Computes MD5 or SHA-1 digests of byte arrays, strings, signing signatures or files and returns
 * them as lowercase hex. Each public encode method picks an algorithm name and passes it to a
 * private helper. The helper cuts its input into ByteBean ranges, which the array-based DIGEST
 * checks with checkInputs and feeds in order into one MessageDigest. toHexString then renders the
 * digest. Null, empty or out-of-range input, or any exception during hashing, gives null instead
 * of a hash.
 */
package com.fensatec.common.algorithm;

import android.content.pm.Signature;

import com.fensatec.common.log.FNLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 提供MD5算法,SHA1算法。
 *
 */
public class Encryption {

    /**
     * 16进制字符数组
     */
    private static final char[] HEX_CHARS = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};


    /**
     * 摘要结果转16进制
     * @param bytes byte[]
     * @return String
     */
    private static String toHexString(byte[] bytes) {
        // Each byte yields two lowercase hex digits, high nibble first, so the builder is sized at
        // twice the input length. Example: byte 0xAB (-85) & 0xF0 gives 0xA0, and the shift right
        // by 4 gives 10, which is 'a'. Then & 0x0F gives 11, which is 'b', so "ab" is appended.
        // Masking before the shift keeps sign extension of negative bytes out of the index. Null
        // or empty input returns null instead of an empty string.
        if (null != bytes && bytes.length > 0) {
            int dstLength = bytes.length;
            StringBuilder stringBuilder = new StringBuilder(dstLength << 1);
            for (int i = 0; i < dstLength; i++) {
                int hi = bytes[i] & 0xF0;
                hi = hi >>> 4;
                int go = bytes[i] & 0x0F;
                stringBuilder.append(HEX_CHARS[hi]);
                stringBuilder.append(HEX_CHARS[go]);
            }
            return stringBuilder.toString();
        }
        return null;
    }


    /**
     * 校验连续的 byte[] 是否合法
     *
     * @param bytes     如果为null则返回false
     * @param off       起始位置,必须在[0, bytes.length - 1]范围中
     * @param len       长度，必须大于0
     * @return boolean
     */
    private static boolean checkInputs(byte[] bytes, int off, int len) {
        // Accepts only a non-empty array in which [off, off + len - 1] lies within bounds.
        // Example: length 10, off 8 and len 3 give end index 10, which is past the last index 9,
        // so the result is false.
        if (null == bytes || off < 0 || len <= 0) {
            return false;
        }
        int dstLen = bytes.length;
        if (dstLen <= 0) {
            return false;
        }
        int maxIndexInclude = dstLen - 1;
        if (off > maxIndexInclude) {
            return false;
        }
        int endInIndex = off + len - 1;
        return endInIndex <= maxIndexInclude;
    }

    /*
     * 摘要算法
     */
    private static byte[] DIGEST(ByteBean[] byteBeans, String type) {

        // Segments go into one MessageDigest in array order, so the result equals the digest of
        // their concatenation. A single invalid segment makes the whole call return null rather
        // than a digest of the valid part.
        if (null == byteBeans || byteBeans.length <= 0) {
            return null;
        }

        try {
            // 实例化摘要算法
            MessageDigest messageDigest = MessageDigest.getInstance(type);

            for (ByteBean byteBean : byteBeans) {
                byte[] bytes = byteBean.getBytes();
                int offset = byteBean.getOffset();
                int len = byteBean.getLen();
                if (!checkInputs(bytes, offset, len)) {
                    return null;
                }
                // 添加需要计算摘要的数据
                messageDigest.update(bytes, offset, len);
            }

            // 计算摘要
            return messageDigest.digest();

        } catch (Exception e) {
            // An unknown algorithm name passed to getInstance is caught here and yields null.
            e.printStackTrace();
        }

        return null;
    }


    private static byte[] DIGEST(byte[] bytes, int offset, int len, String type) {

        // Wraps a single range as a one-element segment list, so both overloads share one
        // validation and digest path.
        ByteBean byteBean = new ByteBean(bytes, offset, len);
        ByteBean[] byteBeans = new ByteBean[]{byteBean};
        return DIGEST(byteBeans, type);
    }

    private static String DIGEST_HEX(byte[] bytes, int offset, int len, String type) {
        byte[] result = DIGEST(bytes, offset, len, type);
        return toHexString(result);
    }

    private static String DIGEST_HEX(ByteBean[] byteBeans, String type) {
        byte[] result = DIGEST(byteBeans, type);
        return toHexString(result);
    }

    /**
     * String摘要
     * @param text
     */
    private static String DIGEST_HEX_String(String text, String type) {
        // Empty text returns null rather than the digest of zero bytes. Text is encoded as UTF-8,
        // so a given string gives the same bytes whatever the platform default charset.
        if (null == text || "".equals(text)) {
            return null;
        }

        try {
            // 将需要摘要的数据转换为字节数组，字节数组将作为摘要算法的输入参数
            byte[] bytes = text.getBytes("utf-8");
            return DIGEST_HEX(bytes, 0, bytes.length, type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 摘要
     * @param signs
     */
    private static String DIGEST_HEX_ByteArray(byte[] signs, String type) {
        // Null or empty arrays return null before reaching the digest.
        if (null == signs || signs.length <= 0) {
            return null;
        }
        try {
            return DIGEST_HEX(signs, 0, signs.length, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 摘要
     * @param signatures
     */
    private static String DIGEST_HEX_SignatureArray(Signature[] signatures, String type) {

        if (null == signatures || signatures.length <= 0) {
            return null;
        }

        try {
            int dstLen = signatures.length;

            ByteBean[] byteBeans = new ByteBean[dstLen];

            // Each signature's encoded bytes become one segment, so the digest covers all
            // signatures concatenated in array order. A null element or an empty signature makes
            // the result null.
            for (int i = 0; i < dstLen; i++) {
                ByteBean byteBean = new ByteBean(signatures[i].toByteArray());
                byteBeans[i] = byteBean;
            }
            return DIGEST_HEX(byteBeans, type);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 摘要
     * @param file
     */
    private static String DIGEST_HEX_File(File file, String type) {

        // Missing paths and directories return null.
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        List<ByteBean> list = new ArrayList();
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
            // Reads 1024-byte chunks until read returns -1, and each chunk is trimmed to the bytes
            // actually read. An empty file leaves the list empty, so the digest step returns null.
            while (true) {
                int len = fis.read(buffer);
                if (-1 != len) {
                    FNLog.privateE("buffer -> " + new String(buffer));
                    // 缓冲区会被下一次读取覆盖，需保存副本
                    ByteBean byteBean = new ByteBean(Arrays.copyOf(buffer, len), 0, len);
                    list.add(byteBean);
                } else {
                    break;
                }
            }
            } finally {
                // Closing in finally releases the stream even when a read throws.
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        FNLog.privateE("list.size() -> " + list.size());
        ByteBean[] byteBeans = list.toArray(new ByteBean[list.size()]);

        return DIGEST_HEX(byteBeans, type);
    }




    /**
     * MD5算法
     */
    private final static String HASH_TYPE_MD5 = "MD5";


    /**
     *
     *  MD5摘要
     *
     *  @param bytes	需要摘要的数据
     */
    public static String encodeMD5(byte[] bytes){
        // Returns the 32-character lowercase hex MD5 of the whole array, or null for null or empty
        // input.
        return DIGEST_HEX_ByteArray(bytes, HASH_TYPE_MD5);
    }


    /**
     *
     * MD5摘要
     *
     * @param text	需要摘要的数据
     */
    public static String encodeMD5(String text) {
        return DIGEST_HEX_String(text, HASH_TYPE_MD5);
    }





    /**
     * MD5摘要
     * @param signatures
     */
    public static String encodeMD5(Signature[] signatures){
        return DIGEST_HEX_SignatureArray(signatures, HASH_TYPE_MD5);
    }


    /**
     * MD5摘要
     * @param file
     */
    public static String encodeMD5(File file){
        return DIGEST_HEX_File(file, HASH_TYPE_MD5);
    }







    /**
     * SHA1算法
     */
    private final static String HASH_TYPE_SHA1 = "SHA1";


    /**
     *
     * SHA1摘要
     *
     * @param bytes	需要摘要的数据
     */
    public static String encodeSHA1(byte[] bytes){
        // Returns 40 lowercase hex characters for the 20-byte SHA-1, or null for null or empty
        // input.
        return DIGEST_HEX_ByteArray(bytes, HASH_TYPE_SHA1);
    }


    /**
     *
     * SHA1摘要
     *
     * @param text	需要摘要的数据
     */
    public static String encodeSHA1(String text){
        return DIGEST_HEX_String(text, HASH_TYPE_SHA1);
    }



    /**
     * SHA1摘要
     * @param signatures
     */
    public static String encodeSHA1(Signature[] signatures){
        return DIGEST_HEX_SignatureArray(signatures, HASH_TYPE_SHA1);
    }


    /**
     * SHA1摘要
     * @param file
     */
    public static String encodeSHA1(File file){
        return DIGEST_HEX_File(file, HASH_TYPE_SHA1);
    }


    /**
     * Describes one range of an array to digest. It keeps a reference to the caller's array, and
     * its bounds are checked only when the digest runs.
     */
    private static class ByteBean {

        private byte[] bytes;
        private int offset;
        private int len;


        /**
         *
         * @param bytes byte[] 数据
         * @param offset int 偏移量
         * @param len int 长度
         */
        public ByteBean(byte[] bytes, int offset, int len) {
            this.bytes = bytes;
            this.offset = offset;
            this.len = len;
        }

        /**
         * 默认偏移量0，长度为数组长度
         * @param bytes byte[]
         */
        public ByteBean(byte[] bytes) {
            this.bytes = bytes;
            this.offset = 0;
            // Defaults to the whole array. A null array fails here with a NullPointerException
            // rather than at validation.
            this.len = bytes.length;
        }

        public byte[] getBytes() {
            return bytes;
        }


        public int getLen() {
            return len;
        }

        public int getOffset() {
            return offset;
        }
    }



}
