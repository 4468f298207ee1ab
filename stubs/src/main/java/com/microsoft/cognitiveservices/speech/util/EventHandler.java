// Plain stand-in for the cloud speech SDK's EventHandler (a cloud service, not rebuilt).
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
