/*
 * Releases a TextToSpeech engine when a Compose effect is disposed.
 */
package org.zalbevik.app

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class TtsDisposableEffect(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        // Stops any current speech first, and only then shuts the engine down.
        tts.stop()
        tts.shutdown()
    }
}
