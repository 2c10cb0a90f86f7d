package alverel;

public final class TuplesKt extends Object{

    /**
     * Creates a tuple of type [Pair] from [a] and [b].
     */
    public static final <A,B> Pair<A, B> to(A a, B b) {
        // Same as new Pair(a, b); both values may be null.
        return new Pair<A,B>(a, b);
    }
}
