// Stands in for Catnip's net.createmod.catnip.data.Glob.
package net.createmod.catnip.data;

public final class Glob {

    private Glob() {
    }

    public static String toRegexPattern(String glob, String fallback) {
        if (glob == null || glob.isEmpty()) {
            return fallback;
        }
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        int braces = 0;
        for (char c : glob.toCharArray()) {
            if (escaped) {
                out.append('\\').append(c);
                escaped = false;
                continue;
            }
            switch (c) {
                case '\\' -> escaped = true;
                case '*' -> out.append(".*");
                case '?' -> out.append('.');
                case '{' -> {
                    braces++;
                    out.append('(');
                }
                case '}' -> {
                    if (braces > 0) {
                        braces--;
                        out.append(')');
                    } else {
                        out.append("\\}");
                    }
                }
                case ',' -> out.append(braces > 0 ? "|" : ",");
                case '.', '(', ')', '+', '|', '^', '$', '@', '%', '[', ']' -> out.append('\\').append(c);
                default -> out.append(c);
            }
        }
        if (escaped) {
            out.append("\\\\");
        }
        return out.toString();
    }
}
