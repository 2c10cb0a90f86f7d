package contract;

import android.content.Intent;

/**
 * Turns the result code and intent that an activity returns into a typed result.
 */
public abstract class ActivityResultContract<I, O> {

    /**
     * Implementations here must accept a null intent, as ContractTest passes one.
     */
    public abstract O parseResult(int resultCode, Intent intent);
}
