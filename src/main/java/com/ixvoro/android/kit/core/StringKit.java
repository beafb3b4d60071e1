/*
 * String helpers: null-aware equality and containment, conversion of objects to nullable or
 * non-null strings, hex encoding and decoding of byte arrays with the uppercase HEXES table, a
 * digits-only test, and joining values with a separator. toNonNull builds on toString, and join
 * uses it for every element, so null elements appear as empty text.
 */
package com.ixvoro.android.kit.core;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 常用工具
 */
public class StringKit extends BestKit {
    /**
     * Index i holds the hex digit for value i, so charAt encodes a nibble and indexOf decodes one.
     */
    private final String HEXES = "0123456789ABCDEF";

    StringKit() {
        super();
    }

    public boolean equals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) { return true; }

        if (cs1 == null || cs2 == null) { return false; }

        int length;
        // Lengths are compared first. Two Strings use String.equals, and any other pair is
        // compared char by char, so a StringBuilder holding "ab" equals the String "ab".
        if ((length = cs1.length()) == cs2.length()) {
            if (cs1 instanceof String && cs2 instanceof String) {
                return cs1.equals(cs2);
            } else {
                for (int i = 0; i < length; i++) {
                    if (cs1.charAt(i) != cs2.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    // contains 是 case-sensitive
    public boolean contains(String str, CharSequence charSequence) {
        // Empty input on either side gives false: contains("abc", "") is false although
        // String.contains would return true.
        return isNotEmpty(str) && isNotEmpty(charSequence)
                && str.contains(charSequence);
    }

    /**
     * Returns a String value for the object. This method is needed because
     * {@code String.valueOf(o)} returns "null" if o is null.
     * Returns null for nulls.
     */
    public String toString(Object object) {
        return object instanceof String
                ? (String) object : object != null
                ? String.valueOf(object) : null;
    }

    /**
     * Returns a String value for the object. This method is needed because
     * {@code String.valueOf(o)} returns "null" if o is null.
     * Returns an empty string for nulls.
     */
    public String toNonNull(Object object) {
        String res = toString(object);
        // Also maps the literal text "null", in any case, to "": toNonNull("NULL") gives "".
        return isEmpty(res)
                || "null".equalsIgnoreCase(res)
                ? "" : res;
    }

    /**
     * byte[] to hex
     */
    public String toHex(byte[] bytes) {
        if (isNotNull(bytes)) {
            StringBuilder sb = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                // Masking before the shift keeps the sign out of the index. Byte -1 (0xFF) gives
                // nibbles 15 and 15, so it encodes as "FF".
                sb.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * hex to byte[]
     */
    public byte[] hexToBytes(String hexString) {
        if (isNotEmpty(hexString)) {
            // Upper-casing lets lowercase input match HEXES. The length is halved with integer
            // division, so an odd trailing character is dropped: "abc" yields the single byte
            // 0xAB.
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                bytes[i] = (byte) ((HEXES.indexOf(hexChars[pos]) << 4) | HEXES.indexOf(hexChars[pos + 1]));
            }
            return bytes;
        }
        return null;
    }

    /**
     * 返回 字符串是否是连续的数字
     */
    public boolean isNumber(String value) {
        // \d+ needs at least one digit, so "" gives false. The pattern is compiled again on every
        // call.
        Pattern pattern = Pattern.compile("\\d+");
        return pattern.matcher(value).matches();
    }

    /**
     * 拼接字符串
     */
    public String join(Object... objs) {
        // Joins the varargs with no separator, so join("a", 1) gives "a1".
        return join(Arrays.asList(objs), "");
    }

    /**
     * 拼接字符串
     */
    public String join(List<Object> objs, String separator) {

        // An empty list gives null, not "".
        if (isEmpty(objs)) {return null;}

        StringBuilder sb = new StringBuilder();
        int len = objs.size();

        for (int i = 0; i < len; i++) {
            sb.append(toNonNull(objs.get(i)));
            // The separator goes only between elements: ["a", null, "b"] joined with "," gives
            // "a,,b".
            if (i < len - 1) {
                sb.append(separator);
            }
        }

        return sb.toString();
    }
}
