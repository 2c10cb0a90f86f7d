/*
 * Computes a value on first request and caches it, using double-checked locking on a volatile
 * field that holds a shared sentinel until the value is set. Concurrent callers share one
 * successful run of the initializer. If the initializer throws, nothing is stored and the next
 * call tries again.
 */
package alverel;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T> ,  Serializable {
    private Function0<? extends T> initializer;
    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UninitializedValue.INSTANCE;
        // With no lock given, the instance itself serves as the monitor.
        this.lock = lock == null ? this : lock;
    }

    /**
     * Bit 2 of mask means the lock was omitted, and the lock argument is then ignored.
     */
    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return _value != UninitializedValue.INSTANCE;
    }

    @Override
    public T getValue() {
        // The fast path reads the volatile field without locking. The second read under the lock
        // catches a value stored by another thread in the meantime.
        Object _v1 = _value;
        if (_v1 != UninitializedValue.INSTANCE) {
            return (T) _v1;
        }
        synchronized(lock) {
            Object _v2 = _value;
            if (_v2 == UninitializedValue.INSTANCE) {
                Intrinsics.checkNotNull(initializer);
                _v2 = initializer.invoke();
                _value = _v2;
                // Drops the initializer once the value is stored so it can be released. The
                // sentinel check keeps it from being needed again.
                initializer = null;
            }
            return (T)_v2;
        }
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
