package alverel;

import kotlin.jvm.functions.Function0;

public final class LazyKt extends LazyBaseKt {

    /**
     * Creates a synchronized lazy value.
     *
     * @param initializer an initializer function that creates the resulting value.
     */
    public static Lazy lazy(Function0 initializer) {
        // The initializer runs at most once even when several threads read first.
        return LazyJvmKt.createSynchronizedLazy(initializer);
    }
}
