// Plain stand-in for the cloud speech SDK's SpeechRecognitionEventArgs (a cloud service, not rebuilt).
package com.microsoft.cognitiveservices.speech;

public class SpeechRecognitionEventArgs {
    private final SpeechRecognitionResult result;

    public SpeechRecognitionEventArgs(SpeechRecognitionResult result) {
        this.result = result;
    }

    public SpeechRecognitionResult getResult() {
        return result;
    }
}
