/*
 * Decodes string resources that were stored XOR-ed with a key and Base64-encoded, and provides the
 * matching encoder. It also renders text into a TextView, choosing among Unity TextMeshPro markup,
 * HTML and plain text. getString reads the resource and hands it to decrypt. encode and decrypt
 * share xorWithKey, which undoes itself when applied twice with the same key.
 */
package com.fensatec.common.res;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.TextView;

import com.fensatec.common.data.ResourceUtil;
import com.fensatec.common.log.FNLog;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * 字符串加解密工具类
 */
public class StringUtil {
    
    private static final String TAG = "StringUtil";

    // 支持常见 HTML 富文本标记
    private static final Pattern HTML_RICH_TEXT_TAG_PATTERN = Pattern.compile(
            "</?\\s*(b|strong|i|em|u|a|font|br|p|div|ul|ol|li|blockquote|sup|sub|small|big|strike|s|del|h[1-6])\\b[^>]*?/?>",
            Pattern.CASE_INSENSITIVE
    );

    // 支持 HTML 实体（如 &nbsp; &amp; &#160; 等）
    private static final Pattern HTML_ENTITY_PATTERN = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]+);");
    
    /**
     * 获取解密后的字符串资源
     * @param context 上下文
     * @param resId 资源ID
     * @param stringEncryptDecryptKey 解密密钥
     * @return 解密后的字符串
     */
    public static String getString(Context context, int resId, String stringEncryptDecryptKey) {
        String encryptString = ResourceUtil.getStringById(context, resId);
        // A missing or empty resource yields an empty string. With no key, the resource is
        // returned unchanged as plain text.
        if (TextUtils.isEmpty(encryptString)) return "";
        if (TextUtils.isEmpty(stringEncryptDecryptKey)) return encryptString;
        return decrypt(encryptString, stringEncryptDecryptKey);
    }
    
    /**
     * 简单的字符串加密方法（XOR 后 Base64 编码）
     * @param plainText 明文
     * @param stringEncryptDecryptKey 加密密钥
     * @return 加密后的字符串
     */
    public static String encode(String plainText, String stringEncryptDecryptKey) {
        if (plainText == null) {
            plainText = "";
        }
        if (TextUtils.isEmpty(stringEncryptDecryptKey)) {
            FNLog.e(TAG, "encode: key is empty");
            return "";
        }
        byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
        xorWithKey(bytes, stringEncryptDecryptKey.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the output on one line. For example, text "A" (0x41) with key "B" (0x42)
        // gives the byte 0x03, which encodes to "Aw==".
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // Base64 解码后与密钥逐字节异或还原明文，失败时返回空串
    public static String decrypt(String encodedText, String stringEncryptDecryptKey) {
        try {
            // DEFAULT decoding plus trim tolerates surrounding whitespace and line breaks. Invalid
            // Base64 or a null argument throws, and the exception is caught below.
            byte[] bytes = Base64.decode(encodedText.trim(), Base64.DEFAULT);
            byte[] key = stringEncryptDecryptKey.getBytes(StandardCharsets.UTF_8);
            // This check also keeps xorWithKey from taking a modulo by zero.
            if (key.length == 0) {
                return "";
            }
            xorWithKey(bytes, key);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            FNLog.e(TAG, "decrypt failed", e);
            return "";
        }
    }

    /**
     * Works in place and repeats the key cyclically, so data byte i uses key byte i % keyLength.
     * An empty key with non-empty data would throw ArithmeticException, and both callers rule that
     * out first.
     */
    private static void xorWithKey(byte[] data, byte[] key) {
        int keyLength = key.length;
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLength]);
        }
    }
    
    /**
     * 检查字符串是否包含HTML富文本标记
     * @param text 待检查的字符串
     * @return true表示包含富文本标记，false表示纯文本
     */
    public static boolean isRichText(String text) {
        if (text == null || text.isEmpty()) return false;
        // Tags match in opening, closing and self-closing forms, regardless of case. The word
        // boundary rejects longer names, so "<bold>" does not match. Entities may be decimal, hex
        // or named, such as &#160;.
        return HTML_RICH_TEXT_TAG_PATTERN.matcher(text).find() || HTML_ENTITY_PATTERN.matcher(text).find();
    }
    
    /**
     * 设置TextView的文本内容，自动识别并处理富文本
     * @param textView 目标TextView
     * @param text 文本内容（可能包含富文本标记）
     */
    public static void setRichText(TextView textView, String text) {
        // Null or empty text leaves the view's current text untouched.
        if (textView == null || text == null || text.isEmpty()) return;

        // Unity markup is checked first because "<b>" and "<i>" also satisfy the HTML pattern. On
        // this path, HTML-only tags such as <p> stay as literal text.
        if (UnityRichText.isUnityRichText(text)) {
            textView.setText(UnityRichText.parseUnityRichText(text));
            return;
        }
        
        if (isRichText(text)) {
            // 包含富文本标记，使用HTML解析
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            // 纯文本，直接设置
            textView.setText(text);
        }
    }
}
