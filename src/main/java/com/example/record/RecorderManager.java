/*
 * Wraps a Recorder so that recording begins only after the recorder reports it is prepared.
 * startRecording attaches a listener, stores the output path and calls prepare, and the listener's
 * onPrepareRecord callback then starts the recorder. stopRecording needs an earlier
 * startRecording, because the recorder field is set only there.
 */
package com.example.record;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;

public class RecorderManager {
    private static final String TAG = "RecorderManager";

    private StateListener stateListener;
    private Recorder audioRecorder;
    private Context context;

    public String aacFilePath;

    public RecorderManager(Context context) {
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        stateListener = new StateListener() {
            @Override
            public void onPrepareRecord() {
                Log.e(TAG, "onPrepareRecord and then will");
                // Reads the audioRecorder field, so it relies on startRecording having assigned it
                // before prepare triggers this callback.
                audioRecorder.startRecording();
            }

            @Override
            public void onStartRecord(File currentFile) {
                Log.e(TAG, "onStartRecord");
            }

            @Override
            public void onRecordProgress(long percentage, int db) {
            }

            @Override
            public void onPauseRecord() {
                Log.e(TAG, "onPauseRecord");
            }

            @Override
            public void onStopRecord(File recordFile) {
                Log.e(TAG, "onStopRecord ");
            }

            @Override
            public void onError(String errorMsg) {
                Log.e(TAG, "onError " + errorMsg);
            }
        };

    }

    public void startRecording(@NonNull Recorder audioRecorder, String aacFilePath) {
        this.audioRecorder = audioRecorder;
        // The listener is attached before prepare so the prepare callback can reach it.
        this.audioRecorder.setStateListener(stateListener);
        this.aacFilePath = aacFilePath;
        audioRecorder.prepare(aacFilePath, 1, 16000, 48000);

    }

    public String stopRecording() {
        audioRecorder.stopRecording();
        // Returns the path passed to the most recent startRecording call.
        return aacFilePath;
    }
}
