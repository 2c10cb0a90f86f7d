/*
 * Checks the alverel helpers with plain JUnit: how pairs compare, hash and print; results that
 * leave successes unwrapped and wrap only failures; a lazy value that retries after its
 * initializer throws and runs it once under concurrent reads; and suppression that skips an
 * exception's own self.
 */
package alverel;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class AlverelTest {

    @Test
    public void pairsAreEqualByTheirComponents() {
        Pair<Integer, String> pair = TuplesKt.to(1, "a");
        assertEquals(new Pair<>(1, "a"), pair);
        assertNotEquals(TuplesKt.to(1, "b"), pair);
        // The hash is 31 times the first component's hash plus the second's, so here 31 * 1 +
        // "a".hashCode(); with both components null it comes to 0.
        assertEquals(31 + "a".hashCode(), pair.hashCode());
        assertEquals("(1, a)", pair.toString());
        assertEquals(TuplesKt.to(null, null), new Pair<>(null, null));
        assertEquals(0, TuplesKt.to(null, null).hashCode());
    }

    @Test
    public void resultsWrapOnlyFailures() {
        Object success = Result.success("value");
        // A success is the value itself rather than a wrapper, which is why null also counts as a
        // success.
        assertSame("value", success);
        assertTrue(Result.isSuccess(success));
        assertTrue(Result.isSuccess(null));
        assertNull(Result.exceptionOrNull(success));

        KotlinRuntimeException exception = new KotlinRuntimeException("failed");
        Object failure = ResultKt.createFailure(exception);
        assertTrue(Result.isFailure(failure));
        assertFalse(Result.isSuccess(failure));
        assertSame(exception, Result.exceptionOrNull(failure));
        assertEquals(ResultKt.createFailure(exception), failure);
        // Creating a failure requires a non-null exception.
        assertThrows(NullPointerException.class, () -> ResultKt.createFailure(null));
    }

    @Test
    public void lazyRunsItsInitializerOnceAndRetriesAfterAThrow() {
        AtomicInteger calls = new AtomicInteger();
        Lazy<String> lazy = LazyKt.lazy(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new KotlinRuntimeException("first");
            }
            return "value " + calls.get();
        });
        // Reading toString must not run the initializer, so the count is still zero afterwards.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, calls.get());
        // The first call throws and leaves the value uncomputed, so the next getValue runs the
        // initializer again and gets "value 2"; later reads reuse that value without a third call.
        assertThrows(KotlinRuntimeException.class, lazy::getValue);
        assertEquals("value 2", lazy.getValue());
        assertEquals("value 2", lazy.getValue());
        assertEquals("value 2", lazy.toString());
        assertEquals(2, calls.get());
    }

    @Test
    public void lazyInitializesOnceForThreadsThatReadTogether() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        Lazy<Integer> lazy = LazyKt.lazy(() -> {
            try {
                // The 50 ms sleep keeps the first reader inside the initializer while the other
                // three arrive, so a count of one proves they waited for it instead of running it
                // themselves.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new KotlinRuntimeException();
            }
            return calls.incrementAndGet();
        });
        Thread[] readers = new Thread[4];
        for (int i = 0; i < readers.length; i++) {
            readers[i] = new Thread(lazy::getValue);
            readers[i].start();
        }
        for (Thread reader : readers) {
            reader.join();
        }
        assertEquals(1, calls.get());
    }

    @Test
    public void anExceptionDoesNotSuppressItself() {
        Exception exception = new Exception("a");
        Exception other = new Exception("b");
        ExceptionsKt.addSuppressedException(exception, other);
        // The helper skips an exception suppressing itself, which Throwable.addSuppressed would
        // reject with IllegalArgumentException, so only the other exception is recorded.
        ExceptionsKt.addSuppressedException(exception, exception);
        assertArrayEquals(new Throwable[] {other}, exception.getSuppressed());
    }
}
