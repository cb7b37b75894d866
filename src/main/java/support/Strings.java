/*
 * Joins text and a number's decimal form, for example "n" and 42 give "n42".
 */
package support;

public final class Strings {
    private Strings() {
    }

    public static String concat(String text, int number) {
        return text + number;
    }
}
