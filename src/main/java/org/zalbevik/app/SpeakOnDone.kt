/*
 * Builds a no-argument callback that hands five shared state holders to finishSpeaking. It
 * captures the holders rather than their values, so finishSpeaking works with whatever the states
 * hold when the callback fires.
 */
package org.zalbevik.app

import androidx.compose.runtime.MutableState

fun speakOnDone(
    startListeningRef: MutableState<() -> Unit>,
    state: MutableState<String>,
    handsFree: MutableState<Boolean>,
    hasMic: MutableState<Boolean>,
    sttAvailable: MutableState<Boolean>,
): () -> Unit = {
    finishSpeaking(startListeningRef, state, handsFree, hasMic, sttAvailable)
}
