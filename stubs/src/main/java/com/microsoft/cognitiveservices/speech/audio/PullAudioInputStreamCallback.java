// Plain stand-in for the cloud speech SDK's pull stream callback (a cloud service, not rebuilt):
// read() fills the buffer with audio and returns the bytes given, 0 at the end of the stream.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PullAudioInputStreamCallback {
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
