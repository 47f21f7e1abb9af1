/*
 * Compose dispose hook: it first sets the shared closed flag, then closes any open socket with
 * normal-closure code 1000.
 */
package org.zalbevik.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

class SocketDisposer(
    private val closed: Ref.BooleanRef,
    private val socket: Ref.ObjectRef<WebSocket?>,
) : DisposableEffectResult {
    override fun dispose() {
        closed.element = true
        socket.element?.close(1000, null)
    }
}
