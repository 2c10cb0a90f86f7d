/*
 * Converts a permission request result into a map from each permission name to whether it was
 * granted.
 */
package contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiplePermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

   public static final Companion Companion = new Companion(null);

   @Override
   public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
      // A non-OK result code, a null intent, or a missing extra all give an empty map rather than
      // a map of denials.
      if(resultCode != Activity.RESULT_OK) {
         return MapsKt.emptyMap();
      } else if(intent == null) {
         return MapsKt.emptyMap();
      } else {
         String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
         int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
         if(grantResults != null && permissions != null) {
            Collection<Boolean> grantState = new ArrayList<>(grantResults.length);
            for (int result : grantResults) {
               // Only PERMISSION_GRANTED counts as granted; -1 and any other code count as denied.
               grantState.add(result == PackageManager.PERMISSION_GRANTED);
            }

            // zip pairs names with states by position and stops at the shorter list. For example,
            // names [A, B] with results [0, -1] give {A=true, B=false}. If a name appears twice,
            // the map keeps its last state.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(permissions), grantState));
         } else {
            return MapsKt.emptyMap();
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
