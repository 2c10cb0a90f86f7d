/*
 * Turns the result code and returned intent of a launched activity into an ActivityResult, passing
 * both through unchanged. The contract keeps no state, and its companion holds nothing.
 */
package contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActivityResultIntentContract extends ActivityResultContract<Intent, ActivityResult> {
    public static final Companion Companion = new Companion(null);

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
