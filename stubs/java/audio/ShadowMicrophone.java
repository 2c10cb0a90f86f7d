package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's microphone: a Robolectric shadow of {@link AudioRecord}, registered
 * in src/test/resources/robolectric.properties. Its minimum buffer is a whole number of frames,
 * recording starts, and float reads hand out the samples of the 16-bit PCM WAV file named by the
 * system property "microphone", scaled to -1..1, then silence; each read takes as long as its
 * samples last at the file's rate. No file named: silence. A file that can't be read is a lost
 * microphone: each read answers {@link AudioRecord#ERROR_DEAD_OBJECT}.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {
    @RealObject
    private AudioRecord audioRecord;
    private float[] samples;
    private int position;
    private int rate;

    /** 20 ms of frames. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        // Always 20 ms and never an error code; AudioRecord's real minimum depends on the device.
        int bytesPerSample = audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        return sampleRateInHz / 50 * channelCount * bytesPerSample;
    }

    /**
     * isBlocking is ignored: every read sleeps for its samples' length, while AudioRecord's
     * non-blocking read returns at once.
     */
    @Implementation
    protected int native_read_in_float_array(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
        if (samples == null && !load()) {
            return AudioRecord.ERROR_DEAD_OBJECT;
        }
        int n = Math.max(0, Math.min(sizeInFloats, samples.length - position));
        System.arraycopy(samples, position, audioData, offsetInFloats, n);
        Arrays.fill(audioData, offsetInFloats + n, offsetInFloats + sizeInFloats, 0f);
        position += n;
        try {
            TimeUnit.NANOSECONDS.sleep(sizeInFloats * 1_000_000_000L / rate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInFloats;
    }

    /**
     * Reads the "fmt " and "data" chunks of the WAV file; the first channel of each frame is kept.
     * False when the file can't be read.
     */
    private boolean load() {
        samples = new float[0];
        rate = audioRecord.getSampleRate();
        String name = System.getProperty("microphone");
        if (name == null) {
            return true;
        }
        ByteBuffer wav;
        try {
            wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(name))).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            samples = null;
            return false;
        }
        int channels = 1;
        wav.position(12); // "RIFF", its size, "WAVE"
        while (wav.remaining() >= 8) {
            byte[] id = new byte[4];
            wav.get(id);
            int start = wav.position() + 4;
            int size = Math.min(wav.getInt(), wav.limit() - start);
            if (new String(id, StandardCharsets.US_ASCII).equals("fmt ")) {
                channels = wav.getShort(start + 2);
                rate = wav.getInt(start + 4);
            } else if (new String(id, StandardCharsets.US_ASCII).equals("data")) {
                samples = new float[size / 2 / channels];
                for (int i = 0; i < samples.length; i++) {
                    samples[i] = wav.getShort(start + i * 2 * channels) / 32768f;
                }
            }
            wav.position(Math.min(wav.limit(), start + size + (size & 1)));
        }
        return true;
    }
}
