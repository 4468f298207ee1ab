/*
 * Declares callbacks for recording lifecycle events, the output file on start and stop, progress
 * duration and level, and error messages.
 */
package com.example.record

import java.io.File

interface StateListener {
    fun onPrepareRecord()
    fun onStartRecord(file: File)
    fun onPauseRecord()
    fun onRecordProgress(duration: Long, level: Int)
    fun onStopRecord(file: File)
    fun onError(error: String)
}
