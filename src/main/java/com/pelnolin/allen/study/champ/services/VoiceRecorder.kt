package com.pelnolin.allen.study.champ.services

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records the microphone into an AAC (.m4a) file in the cache directory, one recording at a time.
 * The caller holds the RECORD_AUDIO permission.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    /** Starts a new recording, dropping any unfinished one; false when the recorder can't start. */
    fun start(): Boolean {
        cancel()
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            recorder = mediaRecorder
            output = file
            true
        } catch (e: Exception) {
            mediaRecorder.release()
            file.delete()
            false
        }
    }

    /** Ends the recording and returns its file, or null when nothing usable was recorded. */
    fun stop(): File? {
        val mediaRecorder = recorder ?: return null
        val file = output
        recorder = null
        output = null
        return try {
            // stop() throws when the recording holds no data, e.g. right after start().
            mediaRecorder.stop()
            file
        } catch (e: RuntimeException) {
            file?.delete()
            null
        } finally {
            mediaRecorder.release()
        }
    }

    /** Drops the recording in progress, if any, with its file. */
    fun cancel() {
        stop()?.delete()
    }
}
