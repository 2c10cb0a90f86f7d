package com.GarnoRio.FrequenSee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import audio.AudioCaptureThread;

@RunWith(RobolectricTestRunner.class)
public class FrequenSeeActivityTest {

    private ActivityController<FrequenSeeActivity> controller;

    /**
     * The permission has to be granted before setup creates, starts and resumes the activity; when
     * it is withheld, launching leaves a microphone request pending, which the permission tests
     * then answer.
     */
    private FrequenSeeActivity launch(boolean microphoneAllowed) {
        if (microphoneAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(FrequenSeeActivity.class).setup();
        return controller.get();
    }

    /** Stops a test's activity, which ends its capture and clears the native record. */
    @After
    public void stopActivity() {
        // A test that has already stopped the activity must not pause and stop it again, so only
        // an activity that is still at least STARTED is taken down. Clearing the property leaves
        // the next test's microphone silent unless that test names a file.
        if (controller != null && controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            controller.pause().stop();
        }
        System.clearProperty("microphone");
    }

    private static void awaitSamples(long count) throws InterruptedException {
        // Polls every 10 ms for at most 500 tries, about 5 s, then asserts, so slow capture fails
        // here instead of hanging the run.
        for (int i = 0; i < 500 && NativeDSPRecord.pushedSamples() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue(NativeDSPRecord.pushedSamples() >= count);
    }

    @Test
    public void launchShowsTheGlViewUnderATransparentActionBarAndSendsTheTable() {
        FrequenSeeActivity activity = launch(true);
        FrameLayout layout = activity.findViewById(R.id.layout_id);
        assertTrue(layout.getChildAt(0) instanceof FrequenSeeView);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(NativeDSPRecord.read().contains("table [6979 2423 24789 31345 935 2356 17353]"));
        assertTrue(FrequenSeeActivity.renderThread.isAlive());

        // The window flags are read only after 2.1 s of main-looper time, so anything the activity
        // posts with a delay of up to that has already run.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Answers the pending microphone request (code 5) the way the system's dialog does. */
    private static void answerMicrophoneRequest(FrequenSeeActivity activity, int grantResult) {
        // Robolectric records a permission request as an activity started for result, so the
        // pending request is found there and must carry code 5.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult});
        // Granting in the shadow application as well keeps later permission checks in step with
        // the answer being delivered.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // Delivering the answer to the request's own intent routes it back to the activity's
        // permission callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void grantingTheMicrophoneStartsCapture() throws InterruptedException {
        FrequenSeeActivity activity = launch(false);
        // Nothing is captured before the grant; after it, 256 samples is the smallest whole block
        // the DSP receives.
        assertEquals(0, NativeDSPRecord.pushedSamples());
        answerMicrophoneRequest(activity, PackageManager.PERMISSION_GRANTED);
        awaitSamples(256);
    }

    @Test
    public void denyingTheMicrophoneWithoutRationaleExplainsIt() {
        FrequenSeeActivity activity = launch(false);
        answerMicrophoneRequest(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no rationale to show, the activity explains the refusal in a dialog and does not
        // ask again.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Cannot initialize audio."));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void denyingTheMicrophoneWithRationaleAsksAgain() {
        FrequenSeeActivity activity = launch(false);
        // Once a rationale should be shown, a refusal leads to a fresh request and no dialog, and
        // the second answer grants that request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answerMicrophoneRequest(activity, PackageManager.PERMISSION_DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answerMicrophoneRequest(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** 16-bit mono PCM WAV of a sine tone. */
    private static File writeTone(double hz, int rate, int frames) throws IOException {
        // The header takes 44 bytes and each frame 2 bytes, so 44100 frames make 88144 bytes. The
        // RIFF size is 36 plus the data size, the byte rate is 2 * rate, and the block align is 2.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * frames);
        for (int i = 0; i < frames; i++) {
            wav.putShort((short) (16000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    @Test
    public void capturedSamplesReachTheDsp() throws Exception {
        // One second of a 1000 Hz tone at 44100 Hz, set before launch so the shadow microphone
        // loads this file on its first read.
        System.setProperty("microphone", writeTone(1000, 44100, 44100).getPath());
        launch(true);
        awaitSamples(4096);
        // Samples reach the DSP only in whole blocks of 256, so the count is a multiple of 256.
        assertEquals(0, NativeDSPRecord.pushedSamples() % 256);
        Matcher m = Pattern.compile("strongest ([\\d.]+) Hz").matcher(NativeDSPRecord.read());
        assertTrue(m.find());
        // The reported strongest frequency may differ from the tone by up to 44100/1024, about
        // 43.07 Hz.
        assertEquals(1000, Double.parseDouble(m.group(1)), 44100.0 / 1024);
    }

    @Test
    public void aLostMicrophoneIsAReadErrorNotSamples() throws InterruptedException {
        // The file doesn't exist, so the shadow microphone can't load it and every read returns
        // ERROR_DEAD_OBJECT.
        System.setProperty("microphone", new File("lost.wav").getAbsolutePath());
        Thread capture = ReflectionHelpers.getField(launch(true), "audioCapture");
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("FrequenSee").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(ShadowLog.getLogsForTag("FrequenSee").get(0).msg.startsWith("Caught exception Error while getting audio data"));
        // An error return must not be counted as samples read.
        assertEquals(0, ReflectionHelpers.<Integer>getField(capture, "samplesRead").intValue());
    }

    @Test
    public void stoppingCaptureThatNeverStartedFails() {
        try {
            // A capture thread that was never started has no recording to shut down, so
            // stopCapture throws IOException.
            new AudioCaptureThread().stopCapture();
            fail();
        } catch (IOException e) {
            assertEquals("AudioRecord shutdown failed", e.getMessage());
        }
    }

    @Test
    public void theRendererHandsTheTextureAndViewSizeAndDrawsFrames() {
        FrameLayout layout = launch(true).findViewById(R.id.layout_id);
        // The renderer is taken from the view's private field and driven by hand with a null GL
        // object.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(layout.getChildAt(0), "mRenderer");
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // The record has to show the size passed in and one frame for each onDrawFrame call.
        assertTrue(NativeDSPRecord.read().contains("surface 800x480, texel 0xff2080c0, 2 frames"));
    }

    @Test
    public void touchesReachTheDspAsTheirCodes() {
        FrequenSeeActivity activity = launch(true);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE};
        // ACTION_OUTSIDE has no code of its own and reaches the DSP as 0, like ACTION_DOWN. Each
        // event's x is 10 + i, so every record line is distinct.
        int[] codes = {0, 1, 2, 3, 0};
        for (int i = 0; i < actions.length; i++) {
            assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10 + i, 20, 0)));
            assertTrue(NativeDSPRecord.read().contains("touch " + codes[i] + " at " + (10 + i) + ".0,20.0"));
        }
    }

    @Test
    public void aboutShowsTheVersionAndTappableLinks() {
        FrequenSeeActivity activity = launch(true);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.about));
        shadowOf(activity).clickMenuItem(R.id.about);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("FrequenSee 1.0\nCopyright"));
        assertEquals(2, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void stopEndsCaptureAndRenderingAndCleansUp() throws InterruptedException {
        FrequenSeeActivity activity = launch(true);
        // Both threads are fetched before stopping so their state can be checked afterwards.
        FrequenSeeActivity.RenderThread renderThread = FrequenSeeActivity.renderThread;
        Thread capture = ReflectionHelpers.getField(activity, "audioCapture");
        awaitSamples(256);
        controller.pause().stop();
        assertFalse(capture.isAlive());
        // The render thread gets up to 1 s to end. The record should then show the cleanup state
        // of zero samples and an empty table.
        renderThread.join(1000);
        assertFalse(renderThread.isAlive());
        assertTrue(NativeDSPRecord.read().startsWith("nativeDSP: 0 samples, table []"));
    }
}
