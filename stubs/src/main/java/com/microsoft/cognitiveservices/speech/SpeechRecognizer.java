// Plain stand-in for the cloud speech SDK's SpeechRecognizer (a cloud service, not rebuilt).
// While started it really reads the audio stream it was given, on its own thread, until stopped
// or the stream ends. It recognizes nothing itself: whoever plays the cloud (the example or a
// test) queues phrases with queuePhrase, or refuses the next start or stop with failNext. Once
// audio has been read, each queued phrase is raised as `recognizing` events with its growing
// words, then one `recognized` event with all of it.
package com.microsoft.cognitiveservices.speech;

import android.util.Log;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

public class SpeechRecognizer {
    private static final ConcurrentLinkedQueue<String> phrases = new ConcurrentLinkedQueue<>();
    private static volatile String failure;

    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();

    private final AudioConfig audioConfig;
    private volatile boolean running;
    private volatile long audioRead;
    private Thread reader;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        if (speechConfig == null || audioConfig == null) throw new NullPointerException("config");
        this.audioConfig = audioConfig;
        Log.i("SpeechRecognizer", "language " + speechConfig.getSpeechRecognitionLanguage());
    }

    /** The cloud's part: a phrase to recognize in the audio that comes next. */
    public static void queuePhrase(String phrase) {
        phrases.add(phrase);
    }

    /** The cloud's part: the next start or stop fails with this message. */
    public static void failNext(String message) {
        failure = message;
    }

    private static Future<Void> refusal() {
        String message = failure;
        failure = null;
        return message == null ? null : CompletableFuture.failedFuture(new IllegalStateException(message));
    }

    public synchronized Future<Void> startContinuousRecognitionAsync() {
        Future<Void> refused = refusal();
        if (refused != null) return refused;
        if (!running) {
            running = true;
            reader = new Thread(this::readAudio, "SpeechRecognizer");
            reader.start();
        }
        return CompletableFuture.completedFuture(null);
    }

    public synchronized Future<Void> stopContinuousRecognitionAsync() {
        Future<Void> refused = refusal();
        if (refused != null) return refused;
        running = false;
        if (reader != null) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reader = null;
            raiseQueued();
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Releases the recognizer: it reads no more audio. */
    public synchronized void close() {
        running = false;
        reader = null;
    }

    private void readAudio() {
        byte[] buffer = new byte[3200];
        while (running) {
            int n = audioConfig.getStream().read(buffer);
            if (n <= 0) break;
            audioRead += n;
            raiseQueued();
        }
    }

    private void raiseQueued() {
        if (audioRead == 0) return;
        synchronized (phrases) {
            raise();
        }
    }

    private void raise() {
        for (String phrase; (phrase = phrases.poll()) != null; ) {
            String[] words = phrase.split(" ");
            StringBuilder partial = new StringBuilder();
            for (String word : words) {
                partial.append(partial.length() == 0 ? "" : " ").append(word);
                recognizing.fireEvent(this, new SpeechRecognitionEventArgs(new SpeechRecognitionResult(partial.toString())));
            }
            recognized.fireEvent(this, new SpeechRecognitionEventArgs(new SpeechRecognitionResult(phrase)));
        }
    }
}
