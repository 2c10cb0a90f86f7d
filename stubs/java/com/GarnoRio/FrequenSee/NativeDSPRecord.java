package com.GarnoRio.FrequenSee;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test-side window on the native DSP stand-in (stubs/nativeDSP.c): the line its cleanup() would
 * write now.
 */
public final class NativeDSPRecord {

    static {
        System.loadLibrary("nativeDSP");
    }

    public static native String read();

    /** How many samples pushFloatArray has been handed since the last cleanup. */
    public static long pushedSamples() {
        Matcher m = Pattern.compile("^nativeDSP: (\\d+) samples").matcher(read());
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }
}
