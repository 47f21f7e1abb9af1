package org.zalbevik.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

fun startListeningOnResults(
    startListeningRef: MutableState<() -> Unit>,
    state: MutableState<String>,
    handsFree: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    // Short pause, then listen again if hands-free is on and nothing else is running.
    delay(400L)
    if (state.value == "idle" && handsFree.value) {
        // State is checked after the 400 ms pause, so anything started meanwhile suppresses the
        // restart.
        startListeningRef.value()
    }
}
