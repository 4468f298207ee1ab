/*
 * Declares recorder controls for preparing output and encoding settings, starting, pausing,
 * stopping, and querying recording state.
 */
package com.example.record

interface Recorder {
    fun setStateListener(listener: StateListener)
    fun prepare(outputPath: String, channels: Int, sampleRate: Int, bitrate: Int)
    fun startRecording()
    fun pauseRecording()
    fun stopRecording()
    fun isRecording(): Boolean
    fun isPaused(): Boolean
}
