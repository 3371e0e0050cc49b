/*
 * Masks secrets and IP addresses in log text. redactSensitiveLog first finds the listed key names
 * followed by ":" or "=" and masks the value after them, keeping up to three characters at each
 * end. It then replaces each IPv4 or IPv6 literal with "***". Both passes scan left to right, copy
 * unchanged stretches into a builder created on the first match, and return the input itself when
 * nothing matched. Matches must be bounded on both sides, so an address inside a longer
 * alphanumeric or dotted run is left alone.
 */
package com.ixtefen.android.vodka.utils;

/** 日志脱敏工具类：遮盖敏感字段并尽量保留首尾字符。 */
public final class LogSanitizer {
    private static final String MASK_SEPARATOR = "***";
    /**
     * Matched case-sensitively, so spellings such as "Token" or "APP_SECRET" are not found.
     */
    private static final String[] SENSITIVE_KEYS = {
            "appSecret",
            "app_secret",
            "token",
            "Authorization",
            "authorization"
    };

    private LogSanitizer() {
    }

    /** 遮盖单个敏感值。 */
    public static String redact(String value) {
        // Examples: "abcd" becomes "***", "abcdef" becomes "a***f", and "abcdefghij" becomes
        // "abc***hij". Null and empty input are returned unchanged.
        if (value == null || value.isEmpty()) {
            return value;
        }

        int length = value.length();
        if (length <= 4) {
            return MASK_SEPARATOR;
        }

        int keep = length >= 10 ? 3 : 1;
        return value.substring(0, keep) + MASK_SEPARATOR
                + value.substring(length - keep);
    }

    /** 过滤日志中出现的 IP 地址。 */
    public static String redactIpAddresses(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        StringBuilder redacted = null;
        int copied = 0;
        int index = 0;
        while (index < value.length()) {
            // At each position an IPv4 match is tried first. Otherwise the run of hex digits, dots
            // and colons starting here is taken, and it is masked whole only if it has a colon and
            // is a bounded IPv6 literal.
            int replaceEnd = ipv4EndAt(value, index);
            if (replaceEnd <= index) {
                int tokenEnd = ipTokenEndAt(value, index);
                if (tokenEnd > index) {
                    boolean colon = hasColon(value, index, tokenEnd);
                    // A run without a colon, such as "deadbeef" or "1.2.3.4.5", is skipped whole.
                    // Every later start inside it follows a hex character or dot, which the IPv4
                    // check rejects anyway.
                    if (!colon || !isIpv6At(value, index, tokenEnd)) {
                        // A run with a colon may still hold an IPv4 address after one, as in
                        // "ip:10.1.2.3", so only a run without one is skipped whole.
                        index = colon ? index + 1 : tokenEnd;
                        continue;
                    }
                    replaceEnd = tokenEnd;
                }
            }
            if (replaceEnd <= index) {
                index++;
                continue;
            }

            if (redacted == null) {
                redacted = new StringBuilder(value.length());
            }
            redacted.append(value, copied, index).append(MASK_SEPARATOR);
            copied = replaceEnd;
            index = replaceEnd;
        }

        if (redacted == null) {
            return value;
        }
        return redacted.append(value, copied, value.length()).toString();
    }

    /** 过滤日志文本中的常见敏感字段，包括 token、app_secret 和 IP 地址。 */
    public static String redactSensitiveLog(String value) {
        return redactIpAddresses(redactSensitiveFields(value));
    }

    private static String redactSensitiveFields(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        StringBuilder redacted = null;
        int copied = 0;
        int index = 0;
        while (index < value.length()) {
            // Example: for "\"token\": \"abcdefghij\"" the key matches after the opening quote.
            // The separator search skips the closing quote and ": ", the value's own quote is
            // stepped over, and the result is "\"token\": \"abc***hij\"".
            SensitiveKeyMatch keyMatch = sensitiveKeyAt(value, index);
            if (keyMatch == null) {
                index++;
                continue;
            }

            int valueStart = sensitiveValueStart(value, keyMatch.keyEnd);
            // No separator, as in "tokens=x" where 's' follows the key, or a separator at the very
            // end leaves nothing to mask.
            if (valueStart < 0 || valueStart >= value.length()) {
                index++;
                continue;
            }

            char quote = value.charAt(valueStart);
            if (quote == '"' || quote == '\'') {
                valueStart++;
            } else {
                quote = '\0';
            }

            int valueEnd = sensitiveValueEnd(value, valueStart, quote, keyMatch.allowSpaces);
            if (valueEnd <= valueStart) {
                // Resume just past the separator-following position.
                index = Math.max(keyMatch.keyEnd, quote != '\0' ? valueStart : valueStart + 1);
                continue;
            }

            if (redacted == null) {
                redacted = new StringBuilder(value.length());
            }
            // The opening quote is copied unmasked and the closing quote stays in the remaining
            // text, so quoting survives.
            redacted.append(value, copied, valueStart)
                    .append(redact(value.substring(valueStart, valueEnd)));
            copied = valueEnd;
            index = valueEnd;
        }

        if (redacted == null) {
            return value;
        }
        return redacted.append(value, copied, value.length()).toString();
    }

    private static int ipv4EndAt(String value, int start) {
        if (start > 0) {
            char previous = value.charAt(start - 1);
            if (Character.isLetterOrDigit(previous) || previous == '.') {
                return -1;
            }
        }

        int index = start;
        for (int part = 0; part < 4; part++) {
            int digitCount = 0;
            int number = 0;
            while (index < value.length()
                    && Character.isDigit(value.charAt(index))
                    && digitCount < 3) {
                number = number * 10 + value.charAt(index) - '0';
                index++;
                digitCount++;
            }
            if (digitCount == 0 || number > 255) {
                return -1;
            }
            if (part < 3) {
                if (index >= value.length() || value.charAt(index) != '.') {
                    return -1;
                }
                index++;
            }
        }

        if (index < value.length()) {
            char next = value.charAt(index);
            if (Character.isLetterOrDigit(next) || next == '.') {
                return -1;
            }
        }
        return index;
    }

    private static boolean isIpv6At(String value, int start, int end) {
        if (start > 0) {
            char previous = value.charAt(start - 1);
            if (Character.isLetterOrDigit(previous) || previous == ':' || previous == '.') {
                return false;
            }
        }
        if (!isValidIpv6Literal(value, start, end)) {
            return false;
        }
        if (end < value.length()) {
            char next = value.charAt(end);
            if (Character.isLetterOrDigit(next) || next == ':' || next == '.') {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidIpv6Literal(String value, int start, int end) {
        if (indexOf(value, ":::", start, end) >= 0) {
            return false;
        }

        int compressionIndex = indexOf(value, "::", start, end);
        if (compressionIndex >= 0
                && indexOf(value, "::", compressionIndex + 2, end) >= 0) {
            return false;
        }

        int literalEnd = end;
        int hextets = 0;
        if (indexOf(value, '.', start, literalEnd) >= 0) {
            int lastColon = lastIndexOf(value, ':', start, literalEnd);
            if (lastColon < start || !isIpv4Literal(value, lastColon + 1, literalEnd)) {
                return false;
            }
            hextets = 2;
            literalEnd = lastColon;
        }

        int index = start;
        while (index < literalEnd) {
            if (value.charAt(index) == ':') {
                index++;
                continue;
            }

            int partStart = index;
            while (index < literalEnd && value.charAt(index) != ':') {
                if (!isHexDigit(value.charAt(index))) {
                    return false;
                }
                index++;
            }
            int length = index - partStart;
            if (length == 0 || length > 4) {
                return false;
            }
            hextets++;
        }

        if (compressionIndex >= 0) {
            return hextets < 8;
        }
        return hextets == 8;
    }

    private static boolean isIpv4Literal(String value, int start, int end) {
        // True only when a valid dotted quad fills the whole range.
        return ipv4EndAt(value, start) == end;
    }

    private static int ipTokenEndAt(String value, int start) {
        if (!isIpTokenChar(value.charAt(start))) {
            return -1;
        }
        int index = start;
        while (index < value.length() && isIpTokenChar(value.charAt(index))) {
            index++;
        }
        return index;
    }

    private static boolean hasColon(String value, int start, int end) {
        for (int index = start; index < end; index++) {
            if (value.charAt(index) == ':') {
                return true;
            }
        }
        return false;
    }

    /**
     * The runs collected here can hold IPv4 and IPv6 literals, including the embedded-IPv4 form.
     */
    private static boolean isIpTokenChar(char value) {
        return value == ':'
                || value == '.'
                || Character.isDigit(value)
                || isHexDigit(value);
    }

    private static boolean isHexDigit(char value) {
        return Character.isDigit(value)
                || (value >= 'a' && value <= 'f')
                || (value >= 'A' && value <= 'F');
    }

    private static int indexOf(String value, char target, int start, int end) {
        for (int index = start; index < end; index++) {
            if (value.charAt(index) == target) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the first start where the target fits entirely before the exclusive end, or -1.
     */
    private static int indexOf(String value, String target, int start, int end) {
        for (int index = start; index <= end - target.length(); index++) {
            if (value.startsWith(target, index)) {
                return index;
            }
        }
        return -1;
    }

    private static int lastIndexOf(String value, char target, int start, int end) {
        for (int index = end - 1; index >= start; index--) {
            if (value.charAt(index) == target) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A key preceded by a letter, digit or underscore is rejected, so "mytoken=" and "x_token="
     * are not matched. What follows the key is checked later by sensitiveValueStart.
     */
    private static SensitiveKeyMatch sensitiveKeyAt(String value, int start) {
        if (start > 0 && isSensitiveKeyChar(value.charAt(start - 1))) {
            return null;
        }
        for (String key : SENSITIVE_KEYS) {
            if (value.regionMatches(start, key, 0, key.length())) {
                // Authorization values may contain spaces: "Authorization: Bearer abcdefghij"
                // masks "Bearer abcdefghij" to "Bea***hij".
                boolean allowSpaces = "Authorization".equals(key)
                        || "authorization".equals(key);
                return new SensitiveKeyMatch(start + key.length(), allowSpaces);
            }
        }
        return null;
    }

    private static boolean isSensitiveKeyChar(char value) {
        return Character.isLetterOrDigit(value) || value == '_';
    }

    /**
     * Skips a closing quote after the key and surrounding whitespace, and requires ':' or '='.
     * Returns the value's first index, which can equal the length when nothing follows, or -1.
     */
    private static int sensitiveValueStart(String value, int index) {
        int cursor = index;
        if (cursor < value.length()
                && (value.charAt(cursor) == '"' || value.charAt(cursor) == '\'')) {
            cursor++;
        }
        while (cursor < value.length() && Character.isWhitespace(value.charAt(cursor))) {
            cursor++;
        }
        if (cursor >= value.length()) {
            return -1;
        }
        char separator = value.charAt(cursor);
        if (separator != ':' && separator != '=') {
            return -1;
        }
        cursor++;
        while (cursor < value.length() && Character.isWhitespace(value.charAt(cursor))) {
            cursor++;
        }
        return cursor;
    }

    /**
     * A quoted value ends at the matching quote or the end of the text. An unquoted one stops at a
     * line break, ',', ';', '&', '}', ']' or whitespace unless spaces are allowed, so
     * "token=abc&x=1" masks "abc" to "***".
     */
    private static int sensitiveValueEnd(
            String value,
            int start,
            char quote,
            boolean allowSpaces
    ) {
        int index = start;
        while (index < value.length()) {
            char current = value.charAt(index);
            if (quote != '\0') {
                if (current == quote) {
                    break;
                }
            } else if (current == '\r'
                    || current == '\n'
                    || current == ','
                    || current == ';'
                    || current == '&'
                    || current == '}'
                    || current == ']'
                    || (!allowSpaces && Character.isWhitespace(current))) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * keyEnd is the index just past the matched key. allowSpaces is set only for the two
     * Authorization spellings.
     */
    private static final class SensitiveKeyMatch {
        private final int keyEnd;
        private final boolean allowSpaces;

        private SensitiveKeyMatch(int keyEnd, boolean allowSpaces) {
            this.keyEnd = keyEnd;
            this.allowSpaces = allowSpaces;
        }
    }
}
