/* Stand-in for the maker's repackaged commons-lang (not served): HTML entity unescaping in plain
 * Java (named entities of HTML 4 Latin-1/markup subset and numeric &#..; / &#x..; forms). */
package org.apaches.commons.lang;

import java.util.HashMap;
import java.util.Map;

public class StringEscapeUtils {
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        // Only these names decode in this stub, so an HTML 4.0 name missing here, such as alpha,
        // stays as written, while commons-lang's unescapeHtml knows the full set; apos does decode
        // here, which commons-lang 2 leaves as is.
        String[][] e = {{"quot", "34"}, {"amp", "38"}, {"lt", "60"}, {"gt", "62"}, {"apos", "39"},
                {"nbsp", "160"}, {"iexcl", "161"}, {"cent", "162"}, {"pound", "163"}, {"curren", "164"},
                {"yen", "165"}, {"brvbar", "166"}, {"sect", "167"}, {"uml", "168"}, {"copy", "169"},
                {"ordf", "170"}, {"laquo", "171"}, {"not", "172"}, {"shy", "173"}, {"reg", "174"},
                {"macr", "175"}, {"deg", "176"}, {"plusmn", "177"}, {"sup2", "178"}, {"sup3", "179"},
                {"acute", "180"}, {"micro", "181"}, {"para", "182"}, {"middot", "183"}, {"cedil", "184"},
                {"sup1", "185"}, {"ordm", "186"}, {"raquo", "187"}, {"frac14", "188"}, {"frac12", "189"},
                {"frac34", "190"}, {"iquest", "191"}, {"times", "215"}, {"divide", "247"},
                {"ndash", "8211"}, {"mdash", "8212"}, {"lsquo", "8216"}, {"rsquo", "8217"},
                {"ldquo", "8220"}, {"rdquo", "8221"}, {"bull", "8226"}, {"hellip", "8230"},
                {"euro", "8364"}, {"trade", "8482"}};
        for (String[] p : e)
            ENTITIES.put(p[0], Integer.valueOf(p[1]));
    }

    public static String unescapeHtml(String str) {
        if (str == null || str.indexOf('&') < 0)
            return str;
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = str.substring(i + 1, semi);
                Integer cp = null;
                try {
                    if (name.startsWith("#x") || name.startsWith("#X"))
                        cp = Integer.parseInt(name.substring(2), 16);
                    else if (name.startsWith("#"))
                        cp = Integer.parseInt(name.substring(1));
                    else
                        cp = ENTITIES.get(name);
                } catch (NumberFormatException ignored) {
                }
                if (cp != null && Character.isValidCodePoint(cp)) {
                    sb.appendCodePoint(cp);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
