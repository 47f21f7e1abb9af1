/*
 * Sets the in-memory notification flag and persists the same value under the "notify" preference
 * key with an asynchronous apply.
 */
package org.zalbevik.app

import android.content.Context
import androidx.compose.runtime.MutableState

class NotifyToggle(
    private val ctx: Context,
    private val notifyOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        notifyOn.value = enabled
        ctx.prefs().edit().putBoolean("notify", enabled).apply()
    }
}
