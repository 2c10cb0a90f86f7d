package com.GarnoRio.FrequenSee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import javax.sound.sampled.AudioSystem;

/**
 * Runs the app as Android would, with Robolectric as the host: the user allows the microphone,
 * FrequenSeeActivity is created, started and resumed, the microphone plays the WAV file named by
 * -Dmicrophone to its end, and the activity is stopped, so that the native DSP stand-in's cleanup
 * line shows what reached it. Left out of the plain test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class FrequenSeeLauncher {

    @Test
    public void run() throws Exception {
        // Granted before setup so capture starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<FrequenSeeActivity> controller = Robolectric.buildActivity(FrequenSeeActivity.class).setup();
        String microphone = System.getProperty("microphone");
        // Without -Dmicrophone frames is 0 and the loop below ends at once.
        long frames = microphone == null ? 0 : AudioSystem.getAudioFileFormat(new File(microphone)).getFrameLength();
        // Waits until as many samples as the file has frames have reached the DSP.
        while (NativeDSPRecord.pushedSamples() < frames) {
            Thread.sleep(1);
        }
        // Runs the full shutdown, where the tests stop without destroying.
        controller.pause().stop().destroy();
    }
}
