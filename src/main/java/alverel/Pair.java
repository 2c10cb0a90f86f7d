package alverel;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair exhibits value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @param <A> type of the first value in the pair.
 * @property first First value.
 * @property second Second value.
 */
public final class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    /**
     * Components are stored as given, may be null and never change.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return first;
    }

    public final B getSecond() {
        return second;
    }

    public final A component1() {
        return first;
    }

    public final B component2() {
        return second;
    }

    /**
     * Any Pair can match regardless of type arguments; only the two components are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair other = (Pair)o;
        if (!Intrinsics.areEqual(this.first, other.first)) return false;
        if (!Intrinsics.areEqual(this.second, other.second)) return false;
        return true;
    }

    /**
     * A null component counts as 0; e.g. component hashes 1 and 2 give 1 * 31 + 2 = 33.
     */
    @Override
    public int hashCode() {
        A first = this.first;
        int result = (first == null ? 0 : first.hashCode());
        B second = this.second;
        result = result * 31 + (second == null ? 0 : second.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints as "(first, second)", e.g. "(1, 2)"; a null component prints as "null".
        return "(" + first + ", " + second + ")";
    }
}
