/*
 * Converts Unity TextMeshPro style markup into an Android SpannableString in two passes.
 * parseToPlainText walks the text once, removes recognised tags, and records for each tag the
 * range of plain-text offsets it covered. parseUnityRichText then turns each range into a span
 * through applySpan. Escaped angle brackets are normalised before both detection and parsing, so
 * the two see the same text. Anything the parser does not recognise stays in the output as literal
 * text.
 */
package com.fensatec.common.res;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 支持解析Unity TextMeshPro富文本标记并渲染到TextView
 * 支持的标记：
 * - <color=颜色值> 颜色（支持颜色名和十六进制）
 * - <b> 粗体
 * - <i> 斜体
 * - <size=大小> 字号（dp）
 * - <mark=颜色值> 高亮背景色
 */
public class UnityRichText {
    private static final String TAG_COLOR = "color";
    private static final String TAG_BOLD = "b";
    private static final String TAG_ITALIC = "i";
    private static final String TAG_SIZE = "size";
    private static final String TAG_MARK = "mark";

    /**
     * Filled once by the static block and only read afterwards. Keys are lower case to match the
     * normalisation in parseColor.
     */
    private static final Map<String, Integer> COLOR_MAP = new HashMap<>();

    static {
        // Web 颜色名，不包含 clear 和 transparent
        COLOR_MAP.put("black", 0xFF000000);
        COLOR_MAP.put("blue", 0xFF0000FF);
        COLOR_MAP.put("cyan", 0xFF00FFFF);
        COLOR_MAP.put("aqua", 0xFF00FFFF);
        COLOR_MAP.put("gray", 0xFF808080);
        COLOR_MAP.put("grey", 0xFF808080);
        COLOR_MAP.put("green", 0xFF008000);
        COLOR_MAP.put("lime", 0xFF00FF00);
        COLOR_MAP.put("magenta", 0xFFFF00FF);
        COLOR_MAP.put("fuchsia", 0xFFFF00FF);
        COLOR_MAP.put("maroon", 0xFF800000);
        COLOR_MAP.put("navy", 0xFF000080);
        COLOR_MAP.put("olive", 0xFF808000);
        COLOR_MAP.put("orange", 0xFFFFA500);
        COLOR_MAP.put("purple", 0xFF800080);
        COLOR_MAP.put("red", 0xFFFF0000);
        COLOR_MAP.put("silver", 0xFFC0C0C0);
        COLOR_MAP.put("teal", 0xFF008080);
        COLOR_MAP.put("white", 0xFFFFFFFF);
        COLOR_MAP.put("yellow", 0xFFFFFF00);
    }

    /**
     * 检查字符串是否包含Unity富文本标记。
     *
     * @param text 待检查的字符串
     * @return true 表示包含TMP富文本标记
     */
    public static boolean isUnityRichText(String text) {
        if (text == null || text.isEmpty()) return false;
        // Detection is stricter than parsing: it needs the exact forms "<b>" or "<i>", so "< b >"
        // is not detected even though parseTag would accept it.
        String normalizedText = normalizeEscapedAngleBrackets(text).toLowerCase(Locale.US);
        return normalizedText.contains("<color=")
                || normalizedText.contains("<b>")
                || normalizedText.contains("<i>")
                || normalizedText.contains("<size=")
                || normalizedText.contains("<mark=");
    }

    /**
     * 将Unity富文本字符串解析为spannable
     * @param text Unity富文本字符串
     * @return 解析后的 SpannableString
     */
    public static SpannableString parseUnityRichText(String text) {
        if (TextUtils.isEmpty(text)) return new SpannableString("");

        // Spans are applied in the order recorded: closed tags in closing order, then unclosed
        // tags from the innermost outward.
        ParseResult parseResult = parseToPlainText(normalizeEscapedAngleBrackets(text));
        SpannableString spannableString = new SpannableString(parseResult.text);
        for (SpanRange range : parseResult.spans) {
            applySpan(spannableString, range.tag, range.value, range.start, range.end);
        }
        return spannableString;
    }

    private static void applySpan(SpannableString spannableString, String tagName, String tagValue, int start, int end) {
        // Empty or out-of-range ranges are dropped; for example, "<b></b>" gives start == end and
        // so no span.
        if (start < 0 || end > spannableString.length() || start >= end) return;
        switch (tagName) {
            case TAG_COLOR:
                Integer color = parseColor(tagValue);
                // A colour that fails to parse gives no span, although the tag text has already
                // been removed from the output.
                if (color == null) return;
                spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case TAG_BOLD:
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case TAG_ITALIC:
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case TAG_SIZE:
                Integer size = parseSize(tagValue);
                if (size != null) {
                    // The true argument makes the size count in dp rather than pixels.
                    spannableString.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case TAG_MARK:
                Integer markColor = parseColor(tagValue);
                if (markColor == null) return;
                spannableString.setSpan(new BackgroundColorSpan(markColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
    }

    private static ParseResult parseToPlainText(String text) {
        StringBuilder plainText = new StringBuilder(text.length());
        List<OpenedTag> tagStack = new ArrayList<>();
        List<SpanRange> spans = new ArrayList<>();

        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch != '<') {
                plainText.append(ch);
                i++;
                continue;
            }

            // A '<' with no later '>' is copied as an ordinary character.
            int closeIndex = text.indexOf('>', i + 1);
            if (closeIndex == -1) {
                plainText.append(ch);
                i++;
                continue;
            }

            // The body runs to the first '>' after this '<', so a stray '<' swallows the next tag.
            // In "a < b <b>c</b>", the body " b <b" is unsupported, so the text through "<b>" is
            // kept literally and the later "</b>" closes nothing.
            String tagBody = text.substring(i + 1, closeIndex);
            ParsedTag parsedTag = parseTag(tagBody);
            if (parsedTag == null) {
                plainText.append(text, i, closeIndex + 1);
                i = closeIndex + 1;
                continue;
            }

            if (parsedTag.closing) {
                // A closing tag ends the most recently opened tag of the same name, even if others
                // were opened after it. Overlapping markup therefore works: "<b>x<i>y</b>z</i>"
                // gives bold over [0,2) and italic over [1,3) of "xyz". A closing tag with no open
                // match is removed without effect.
                closeLastMatchedTag(tagStack, spans, parsedTag.name, plainText.length());
            } else {
                // The start is the plain-text length at this point, so offsets refer to the
                // tag-free text.
                tagStack.add(new OpenedTag(parsedTag.name, parsedTag.value, plainText.length()));
            }
            i = closeIndex + 1;
        }

        // Tags that are never closed run to the end of the text.
        for (int tagIndex = tagStack.size() - 1; tagIndex >= 0; tagIndex--) {
            OpenedTag remainingTag = tagStack.get(tagIndex);
            spans.add(new SpanRange(remainingTag.name, remainingTag.value, remainingTag.start, plainText.length()));
        }

        return new ParseResult(plainText.toString(), spans);
    }

    private static ParsedTag parseTag(String rawTag) {
        if (TextUtils.isEmpty(rawTag)) return null;

        String trimmed = rawTag.trim();
        boolean closing = trimmed.startsWith("/");
        if (closing) {
            trimmed = trimmed.substring(1).trim();
        }

        String name;
        String value;
        // Only the first '=' splits the name from the value. The name is lower-cased; the value
        // keeps its case.
        int equalIndex = trimmed.indexOf('=');
        if (equalIndex >= 0) {
            name = trimmed.substring(0, equalIndex).trim().toLowerCase(Locale.US);
            value = trimmed.substring(equalIndex + 1).trim();
        } else {
            name = trimmed.toLowerCase(Locale.US);
            value = "";
        }

        if (!isSupportedTag(name)) return null;
        // A closing tag must not carry a value, so "</color=red>" stays literal. Opening colour,
        // size and mark tags need a non-empty value, so "<color=>" stays literal, while "<b=1>" is
        // accepted as bold with its value ignored.
        if (closing && equalIndex >= 0) return null;
        if (!closing && requiresValue(name) && TextUtils.isEmpty(value)) return null;
        // Quotes are removed after the emptiness check. So <color=""> is accepted as a tag, but
        // its empty value later fails parseColor and gives no span.
        return new ParsedTag(name, trimQuotes(value), closing);
    }

    private static void closeLastMatchedTag(List<OpenedTag> tagStack, List<SpanRange> spans, String tagName, int endIndex) {
        for (int i = tagStack.size() - 1; i >= 0; i--) {
            OpenedTag openedTag = tagStack.get(i);
            if (openedTag.name.equals(tagName)) {
                // Removing from the middle leaves any tags opened later still open.
                tagStack.remove(i);
                spans.add(new SpanRange(openedTag.name, openedTag.value, openedTag.start, endIndex));
                return;
            }
        }
    }

    private static boolean isSupportedTag(String tagName) {
        return TAG_COLOR.equals(tagName)
                || TAG_BOLD.equals(tagName)
                || TAG_ITALIC.equals(tagName)
                || TAG_SIZE.equals(tagName)
                || TAG_MARK.equals(tagName);
    }

    private static boolean requiresValue(String tagName) {
        return TAG_COLOR.equals(tagName)
                || TAG_SIZE.equals(tagName)
                || TAG_MARK.equals(tagName);
    }

    private static String trimQuotes(String value) {
        // Only a matching pair of single or double quotes is stripped; a lone quote is kept.
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    private static Integer parseSize(String value) {
        try {
            int size = Integer.parseInt(value);
            // Only positive whole numbers count, so "0", "-3" and "12.5" all give null.
            return size > 0 ? size : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Integer parseColor(String colorValue) {
        if (TextUtils.isEmpty(colorValue)) return null;
        String normalized = colorValue.trim().toLowerCase(Locale.US);
        // Names are tried before hex, and both comparisons ignore case.
        if (COLOR_MAP.containsKey(normalized)) {
            return COLOR_MAP.get(normalized);
        }
        if (!normalized.startsWith("#")) return null;

        String hex = normalized.substring(1);
        try {
            if (hex.length() == 6) {
                return Color.parseColor("#" + hex);
            }
            if (hex.length() == 8) {
                String rgb = hex.substring(0, 6);
                String alpha = hex.substring(6, 8);
                // Eight-digit values are read as RRGGBBAA and reordered into the AARRGGBB form
                // that Color.parseColor expects. For example, "#ff000080" becomes "#80ff0000",
                // which is red at about half opacity.
                return Color.parseColor("#" + alpha + rgb);
            }
        } catch (Exception ignored) {
        }

        // Lengths other than 6 or 8, such as "#f00", give null. Non-hex digits make
        // Color.parseColor throw, and that exception is caught above.
        return null;
    }

    private static String normalizeEscapedAngleBrackets(String text) {
        // Replaces the literal six-character escapes backslash-u003c and backslash-u003e with real
        // angle brackets, with either letter case for the final hex digit.
        return text.replace("\\u003c", "<")
                .replace("\\u003C", "<")
                .replace("\\u003e", ">")
                .replace("\\u003E", ">");
    }

    private static class ParsedTag {
        final String name;
        final String value;
        final boolean closing;

        ParsedTag(String name, String value, boolean closing) {
            this.name = name;
            this.value = value;
            this.closing = closing;
        }
    }

    /**
     * A tag opened but not yet closed; start is its plain-text offset.
     */
    private static class OpenedTag {
        final String name;
        final String value;
        final int start;

        OpenedTag(String name, String value, int start) {
            this.name = name;
            this.value = value;
            this.start = start;
        }
    }

    private static class ParseResult {
        final String text;
        final List<SpanRange> spans;

        ParseResult(String text, List<SpanRange> spans) {
            this.text = text;
            this.spans = spans;
        }
    }

    /**
     * A finished range over plain-text offsets, with start inclusive and end exclusive.
     */
    private static class SpanRange {
        final String tag;
        final String value;
        final int start;
        final int end;

        SpanRange(String tag, String value, int start, int end) {
            this.tag = tag;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }
}
