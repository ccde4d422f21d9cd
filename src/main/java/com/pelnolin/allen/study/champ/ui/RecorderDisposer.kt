/*
 * When the enclosing effect is disposed, cancels the voice recorder and then clears the
 * credentials that OssUploadService prefetched.
 */
package com.pelnolin.allen.study.champ.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pelnolin.allen.study.champ.services.OssUploadService
import com.pelnolin.allen.study.champ.services.VoiceRecorder

class RecorderDisposer(private val voiceRecorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.cancel()
        OssUploadService.clearPrefetchedCredentials()
    }
}
