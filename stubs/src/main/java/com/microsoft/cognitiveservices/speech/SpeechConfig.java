// Plain stand-in for the cloud speech SDK's SpeechConfig (a cloud service, not rebuilt).
package com.microsoft.cognitiveservices.speech;

/**
 * Keeps only the recognition language; the key or token and the region are checked for blanks,
 * then discarded.
 */
public class SpeechConfig {
    private String speechRecognitionLanguage = "en-US";

    private SpeechConfig() {
    }

    private static void require(String value, String name) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(name + " is empty");
    }

    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        require(authorizationToken, "authorizationToken");
        require(region, "region");
        return new SpeechConfig();
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        require(subscriptionKey, "subscriptionKey");
        require(region, "region");
        return new SpeechConfig();
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }

    public void setSpeechRecognitionLanguage(String value) {
        speechRecognitionLanguage = value;
    }
}
