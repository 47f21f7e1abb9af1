package org.zalbevik.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

fun startListeningOnError(
    startListeningRef: MutableState<() -> Unit>,
    state: MutableState<String>,
    handsFree: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    // Short pause, then listen again if hands-free is on and nothing else is running.
    delay(400L)
    if (state.value == "idle" && handsFree.value) {
        // Read through the ref at call time, so the newest listener runs rather than the one
        // captured when this was built.
        startListeningRef.value()
    }
}
