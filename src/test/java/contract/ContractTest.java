/*
 * Checks how the two result contracts turn a result code and an intent into their typed outputs.
 */
package contract;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContractTest {

    @Test
    public void intentContractPassesTheCodeAndIntentThrough() {
        Intent data = new Intent("picked");
        // The intent contract keeps the result code even when it is a cancel, and it returns the
        // very same Intent instance.
        ActivityResult result = new ActivityResultIntentContract().parseResult(Activity.RESULT_CANCELED, data);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertSame(data, result.getData());
    }

    @Test
    public void permissionsContractMapsEachNameToWhetherItWasGranted() {
        MultiplePermissionsContract contract = new MultiplePermissionsContract();
        Intent data = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[] {"camera", "microphone", "location"})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
        // Names and results pair up by index, with 0 meaning granted and -1 denied. "location" has
        // no result, so it is left out of the map.
        assertEquals(Map.of("camera", true, "microphone", false), contract.parseResult(Activity.RESULT_OK, data));
        // A cancelled result, a null intent and an intent without the extras each give an empty
        // map.
        assertEquals(Collections.emptyMap(), contract.parseResult(Activity.RESULT_CANCELED, data));
        assertEquals(Collections.emptyMap(), contract.parseResult(Activity.RESULT_OK, null));
        assertEquals(Collections.emptyMap(), contract.parseResult(Activity.RESULT_OK, new Intent()));
    }
}
