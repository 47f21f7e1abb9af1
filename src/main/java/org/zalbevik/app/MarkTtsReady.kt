/*
 * Builds a coroutine block that sets the given ttsReady state to true when it runs.
 */
package org.zalbevik.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

fun markTtsReady(ttsReady: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    ttsReady.value = true
}
