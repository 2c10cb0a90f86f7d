/*
 * Captures mono 44100 Hz float PCM from the microphone on its own thread and hands each block to
 * the native DSP shared with the activity. startCapture opens and starts the recorder, sets the
 * recording flag and starts the thread; run then reads 256-sample blocks until the flag is
 * cleared. stopCapture clears the flag, polls every 5 ms until run reports finished, and only then
 * stops and releases the recorder. Both flags are read and written under the instance monitor,
 * which is shared between the caller's thread and the capture thread.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.GarnoRio.FrequenSee.FrequenSeeActivity;
import com.GarnoRio.FrequenSee.NativeDSP;

import java.io.IOException;

public final class AudioCaptureThread extends Thread {
    private float[] buffer = null;
    /**
     * Taken from getMinBufferSize and used both as the float buffer length and as the upper bound
     * on one read.
     */
    private int bufferSize;
    /**
     * True whenever the capture loop is not running. It starts true so that stopCapture does not
     * wait for a thread that never started.
     */
    private boolean finished;
    private NativeDSP dsp;
    private boolean recording;
    private final int sampleRate = 44100;
    private AudioRecord recorder;
    /**
     * Running total of samples handed to the DSP, reset to zero on stop.
     */
    private int samplesRead = 0;
    private boolean getRecording() {
        synchronized(this) {
            boolean value =  this.recording;
            this.notify();
            return value;
        }
    }

    private void setRecording(boolean value) {
        synchronized(this) {
            this.recording = value;
            this.notify();
        }

    }

    public AudioCaptureThread () {
        finished = true;
        // Takes the DSP the activity created, so the activity's onCreate must have run before this
        // constructor.
        dsp = FrequenSeeActivity.dsp;
    }

    public final void startCapture() throws IOException {
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                                           AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                           AudioFormat.ENCODING_PCM_FLOAT);
        if(bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new IOException("AudioRecord settings are not supported");
        }

        buffer = new float[bufferSize];

        recorder = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                                   sampleRate,
                                   AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                   AudioFormat.ENCODING_PCM_FLOAT,
                                   bufferSize);
        if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("AudioRecord initialization failed - cannot get audio input");
        }

        recorder.startRecording();
        if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IOException("AudioRecord initialization failed - cannot start recording");
        }
        // The flag must be true before start(), or run returns at once without reading anything.
        setRecording(true);
        setPriority(Thread.MAX_PRIORITY);
        start();
    }

    public final void stopCapture() throws IOException {
        setRecording(false);
        if(recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw new IOException("AudioRecord shutdown failed");
        }
        // Waits for run to leave its loop so that no read is in flight when the recorder is
        // stopped and released.
        for(;;) {
            synchronized(this) {
                if(finished) break;
            }
            try {
                Thread.sleep(5); // 5 ms
            }
            catch(Exception e) {
            }

        }
        recorder.stop();
        recorder.release();
        recorder = null;
        samplesRead = 0;

        buffer = null;
    }

    public final void readSamples(int nSamples) throws IOException {
        // Clamps the request to the buffer length. For example, asking for 256 samples with a
        // 1024-entry buffer reads 256, and with a 128-entry buffer reads 128.
        int nSamplesToRead = bufferSize < nSamples ? bufferSize : nSamples;
        int numReadSamples = recorder.read(buffer, 0, nSamplesToRead, AudioRecord.READ_BLOCKING);
        if(numReadSamples == AudioRecord.ERROR_INVALID_OPERATION) {
           Log.v("FrequenSee", "Error while getting Audio Data: Invalid Operation");
           throw new IOException("Error while getting audio data: Invalid Operation");
        }
        if(numReadSamples == AudioRecord.ERROR_BAD_VALUE) {
           Log.v("FrequenSee", "Error while getting Audio Data: Bad Value");
           throw new IOException("Error: Can't read microphone data");
        }
        // Any other negative count is an error code too, such as a dead object after the
        // microphone is lost.
        if(numReadSamples < 0) {
           throw new IOException("Error while getting audio data: error " + numReadSamples);
        }

        // push received samples to DSP
        dsp.pushFloatArray(numReadSamples, buffer);
        samplesRead += numReadSamples;

    }

    /**
     * Sends a fixed seven-entry table to the DSP. It needs only the DSP reference from the
     * constructor, not an active recording.
     */
    public void sendFilterTable() {
        short[] table = new short [7];
        table[0] = 6979;
        table[1] = 2423;
        table[2] = 24789;
        table[3] = 31345;
        table[4] = 935;
        table[5] = 2356;
        table[6] = 17353;
        dsp.update(table);
    }

    @Override
    public final void run() 
    {
        // If the thread is started while not recording, it returns without changing finished.
        if(!getRecording()) return;
        synchronized(this) {        
            finished = false;
        }
        while(getRecording()) {
            try {
                readSamples(256);
            } catch (Exception e) {
               Log.v("FrequenSee", "Caught exception " + e.getMessage());
            }
        }
        synchronized(this) {
            finished = true;
        }
    }
}
