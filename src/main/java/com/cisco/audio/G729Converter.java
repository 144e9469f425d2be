/*
 * Exposes native audio routines, loading a platform-specific library when the class loads, and
 * reports an input stream's format by passing the stream to native code, then rewinding it.
 */
package com.cisco.audio;

import java.io.IOException;

/**
 * Native calls to convert G.729 audio to wav.
 */
public class G729Converter {
    
    static {
        if(System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            System.loadLibrary("libaudio-lib");
        } else {
            System.loadLibrary("audio-lib");
        }
    }
    
    public AudioStreamType getAudioFormat(AudioInStream inputStream) throws IOException {
        int code = getAudioFormatType(inputStream);
        // Rewinds the stream after format detection so later reads start again from the beginning
        // of the buffer.
        inputStream.resetBuffer();
        return AudioStreamType.get(code);
    }
    
    private native int getAudioFormatType(AudioInStream inputStream) throws IOException;
    
    public native void convertG729toWAV(String inputFile, String outputFile) throws IOException;
    
    public native void convertStreamsG729toWAV(AudioInStream inputStream, AudioOutStream outputStream) throws IOException;

}
