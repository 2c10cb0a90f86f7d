package alverel;

/**
 * A value that is computed on its first read.
 */
public interface Lazy<T> {
    /**
     * With LazyKt.lazy, an initializer that throws is run again on the next read.
     */
    T getValue();
}
