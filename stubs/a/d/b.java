// Stand-in for a shrunk library class, which exists nowhere under this name: a regular expression.
package a.d;

import java.util.regex.Pattern;

public final class b {
    private final Pattern pattern;

    public b(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** Replaces every match in the input. */
    public String a(CharSequence input, String replacement) {
        return pattern.matcher(input).replaceAll(replacement);
    }
}
