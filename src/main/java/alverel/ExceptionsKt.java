package alverel;

import kotlininternal.Intrinsics;
import kotlinio.SuppressHelper;

class ExceptionsKt {

    public static void addSuppressedException(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Self-suppression is skipped because Throwable.addSuppressed rejects it.
        if (throwable != exception) {
            SuppressHelper.INSTANCE.addSuppressed(throwable, exception);
        }
    }
}
