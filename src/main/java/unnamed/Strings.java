package unnamed;

public final class Strings {
    public static String normalize(String text, String separator) {
        // Removes every literal occurrence: "a:b:c" with ":" gives "abc".
        return text.replace(separator, "");
    }
}
