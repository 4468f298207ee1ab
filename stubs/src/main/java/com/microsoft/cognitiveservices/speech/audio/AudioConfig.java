// Plain stand-in for the cloud speech SDK's AudioConfig (a cloud service, not rebuilt).
package com.microsoft.cognitiveservices.speech.audio;

public class AudioConfig {
    private final PullAudioInputStreamCallback stream;

    private AudioConfig(PullAudioInputStreamCallback stream) {
        this.stream = stream;
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        return new AudioConfig(callback);
    }

    /** Closes the stream it reads from. */
    public void close() {
        stream.close();
    }

    public PullAudioInputStreamCallback getStream() {
        return stream;
    }
}
