/*
 * Links a SpeechRecognizer's lifetime to a Compose disposable effect by destroying the recognizer
 * on dispose; with a null recognizer, dispose does nothing.
 */
package org.zalbevik.app

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult

class RecognizerDisposableEffect(
    private val recognizer: SpeechRecognizer?,
) : DisposableEffectResult {
    override fun dispose() {
        recognizer?.destroy()
    }
}
