package alverel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Creates an instance of the [Result.Failure] class wrapping the given exception.
 */
public final class ResultKt extends Object {

    /**
     * Returned as Object so it can travel where a success value would.
     */
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }
}
