/*
 * A result is kept as a plain Object. A success is the value itself with no wrapper, and a failure
 * is a Failure that holds a non-null Throwable. The static checks tell the two apart only by
 * testing for Failure, so any other object, null included, counts as a success.
 */
package alverel;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
public final class Result<T> implements Serializable {

    public static final Companion Companion = new Companion(null);

    /**
     * Returns the value unchanged and allocates nothing, so a value that is itself a Failure would
     * later read as a failure.
     */
    public static <T> Object success(Object v) {
        return  v;
    }

    /**
     * Returns null for every success. Failure rejects a null exception, so a non-null return
     * always means a failure.
     */
    public static final Throwable exceptionOrNull(Object v) {
        if (v instanceof Result.Failure)
            return ((Result.Failure) v).exception;
        else
            return null;
    }

    public static final boolean isFailure(Object value) {
        return value instanceof Failure;
    }

    public static final boolean isSuccess(Object value) {
        return !(value instanceof Result.Failure);
    }

    public static final class Failure implements Serializable {

        public final Throwable exception;

        public Failure (Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Result.Failure && Intrinsics.areEqual(this.exception, ((Result.Failure)obj).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ")";
        }
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
