package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The encodings offered as the default encoding, all of them supported by Java. */
public final class EncodingRegistry {

    public static class EncodingItem {
        /** The label's string resource, or -1 when the charset name alone is shown. */
        public final int labelRes;
        public final String charset;

        public EncodingItem(int labelRes, String charset) {
            this.labelRes = labelRes;
            this.charset = charset;
        }
    }

    private static final List<EncodingItem> COMMON = Collections.unmodifiableList(Arrays.asList(
            new EncodingItem(StringIds.unicode, "UTF-8"),
            new EncodingItem(StringIds.unicode, "UTF-16"),
            new EncodingItem(StringIds.western, "ISO-8859-1"),
            new EncodingItem(StringIds.western, "windows-1252"),
            new EncodingItem(StringIds.japanese, "Shift_JIS"),
            new EncodingItem(StringIds.chinese_simplified, "GBK"),
            new EncodingItem(-1, "US-ASCII")));

    public static List<EncodingItem> getCommonEncodings() {
        return COMMON;
    }
}
