package unnamed;

public final class StringUtils {
    /** Blank: empty, or only whitespace and space characters. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // isWhitespace misses non-breaking spaces, which isSpaceChar catches. An empty string
            // counts as blank.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** The first length characters of text. */
    public static String truncate(int length, String text) {
        return text.length() <= length ? text : text.substring(0, length);
    }

    public static int lastIndexOf(String text, char ch) {
        return text.lastIndexOf(ch);
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    /** The first index at or after start holding one of chars, or -1. */
    public static int indexOfAny(CharSequence text, char[] chars, int start) {
        for (int i = Math.max(start, 0); i < text.length(); i++) {
            for (char ch : chars) {
                if (text.charAt(i) == ch) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first index at or after start where part begins, or -1; the int is the callers' defaults mask. */
    public static int indexOf(CharSequence text, String part, int start, int defaults) {
        if (text instanceof String) {
            return ((String) text).indexOf(part, start);
        }
        for (int i = Math.max(start, 0); i <= text.length(); i++) {
            if (regionMatches(part, text, i, part.length(), false)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether part's first length characters stand in text at offset. */
    public static boolean regionMatches(String part, CharSequence text, int offset, int length, boolean ignoreCase) {
        if (offset < 0 || length < 0 || length > part.length() || offset + length > text.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char a = part.charAt(i);
            char b = text.charAt(offset + i);
            if (a != b && !(ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b))) {
                return false;
            }
        }
        return true;
    }
}
