/*
 * Wraps an ICU4J transliterator behind the Android ICU class name, creating it from a transform ID
 * and passing each transliterate call straight through.
 */
package android.icu.text;

/** Android ICU {@code Transliterator} facade over ICU4J. */
public final class Transliterator {
    private final com.ibm.icu.text.Transliterator icu;

    private Transliterator(com.ibm.icu.text.Transliterator icu) {
        this.icu = icu;
    }

    public static Transliterator getInstance(String id) {
        return new Transliterator(com.ibm.icu.text.Transliterator.getInstance(id));
    }

    public String transliterate(String source) {
        return icu.transliterate(source);
    }
}
