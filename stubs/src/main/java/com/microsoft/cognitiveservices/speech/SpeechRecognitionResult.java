// Plain stand-in for the cloud speech SDK's SpeechRecognitionResult (a cloud service, not rebuilt).
package com.microsoft.cognitiveservices.speech;

public class SpeechRecognitionResult {
    private final String text;

    public SpeechRecognitionResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
