/*
 * Builds a lazy value whose lock is the lazy instance itself, since mask 2 drops the lock
 * argument.
 */
package alverel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyJvmKt {

    public static <T> Lazy<T> createSynchronizedLazy(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}
