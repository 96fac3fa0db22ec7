package dev.bloom.auction.storage;

/** Tiny builder for the plain-text evidence blob stored on a case. */
public final class Evidence {

    private Evidence() {
    }

    public static String of(String... pairs) {
        StringBuilder sb = new StringBuilder();
        // Elements are read as key, value pairs, and a trailing odd element is ignored. For
        // example of("a","1","b",null) gives "a: 1\nb: -". No pairs gives "".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (!sb.isEmpty()) {
                sb.append('\n');
            }
            sb.append(pairs[i]).append(": ").append(pairs[i + 1] == null ? "-" : pairs[i + 1]);
        }
        return sb.toString();
    }
}
