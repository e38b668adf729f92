/*
 * Converts between emoji characters and a bracketed escape text. emojiConvert walks the text by
 * code point and escapes each one above U+FFFF. emojiRecovery finds those escapes with a regex and
 * turns them back into characters. The pair round-trips, because encoding always writes 5 or 6 hex
 * digits, which is what the pattern requires.
 */
package com.brareto.calligraphy.utils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores emoji (characters outside the Basic Multilingual Plane) as text the server keeps as is:
 * U+1F600 becomes the 9 characters [ backslash u 1 F 6 0 0 ] (Java literal "[\\u1F600]"), and back.
 */
public class EmojiUtil {

    private static final Pattern ENCODED = Pattern.compile("\\[\\\\u([0-9A-Fa-f]{5,6})\\]");

    public static String emojiConvert(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(cp)) {
                sb.append("[\\u").append(Integer.toHexString(cp).toUpperCase()).append(']');
            } else {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String emojiRecovery(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return null;
        }
        Matcher m = ENCODED.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int cp = Integer.parseInt(m.group(1), 16);
            // Six digits can exceed U+10FFFF (for example FFFFFF); such a match is kept unchanged
            // instead of failing in toChars.
            String replacement = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
            // quoteReplacement stops the backslash in a kept match from being read as an escape or
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
