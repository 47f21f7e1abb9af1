/*
 * Builds an error callback with the same body as speakOnDone. It passes the same five state
 * holders to finishSpeaking, so a speech error and normal completion end the same way.
 */
package org.zalbevik.app

import androidx.compose.runtime.MutableState

fun speakOnError(
    startListeningRef: MutableState<() -> Unit>,
    state: MutableState<String>,
    handsFree: MutableState<Boolean>,
    hasMic: MutableState<Boolean>,
    sttAvailable: MutableState<Boolean>,
): () -> Unit = {
    finishSpeaking(startListeningRef, state, handsFree, hasMic, sttAvailable)
}
