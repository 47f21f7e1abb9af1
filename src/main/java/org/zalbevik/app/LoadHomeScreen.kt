/*
 * Fills the home screen's Compose state for the signed-in user and then opens the live socket. It
 * fetches the account on the IO dispatcher and takes the first workspace. It saves that
 * workspace's customer id to preferences and replays up to 30 recent activity messages into the
 * shared message list. The socket, closed flag and live-state holders pass through to connectWs
 * unchanged.
 */
package org.zalbevik.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.WebSocket

suspend fun loadHomeScreen(
    messages: SnapshotStateList<Msg>,
    ctx: Context,
    onLogout: () -> Unit,
    token: String,
    emailState: MutableState<String>,
    customerIdState: MutableState<String>,
    wsNameState: MutableState<String>,
    socket: Ref.ObjectRef<WebSocket?>,
    liveState: MutableState<Boolean>,
    liveEvents: SnapshotStateList<LiveEvent>,
    liveTaskState: MutableState<String>,
    typingState: MutableState<String>,
    closed: Ref.BooleanRef,
) {
    try {
        val me = withContext(Dispatchers.IO) { Api.get("/auth/me", token) }
        emailState.value = me.optJSONObject("user")?.optString("email") ?: ""
        // Only the first workspace is used; any others in the array are ignored.
        val workspace = me.optJSONArray("workspaces")?.optJSONObject(0)
        // With no workspace the function stops here, so no customer id is stored and no socket is
        // opened.
        if (workspace == null) {
            messages.add(Msg("bot", "Du hast noch keinen Workspace — erstelle einen auf vendor-portal.example, dann geht's hier los.", now()))
            return
        }
        customerIdState.value = workspace.optString("customer_id")
        ctx.prefs().edit().putString("customer_id", customerIdState.value).apply()
        val wsName = workspace.optString("instance_name")
        // A blank instance name falls back to the fixed default title.
        wsNameState.value = if (wsName.isBlank()) "Zalbevik" else wsName

        val history = withContext(Dispatchers.IO) { Api.get("/customers/${customerIdState.value}/activity?limit=30", token) }
        history.optJSONArray("messages")?.let { arr ->
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                // For a timestamp such as "YYYY-MM-DDT14:30:00Z", characters 11–15 give "14:30".
                // Strings shorter than 16 characters use the current time instead.
                val time = m.optString("created_at").let { if (it.length >= 16) it.substring(11, 16) else now() }
                messages.add(Msg(if (m.optString("role") == "user") "user" else "bot", m.optString("content"), time))
            }
        }
        // The greeting checks the whole shared list, so it appears only when neither history nor
        // earlier entries exist.
        if (messages.isEmpty()) {
            messages.add(Msg("bot", "Hey! \uD83D\uDC4B Ich bin Zalbevik — frag mich irgendwas oder schick mir ein Foto.", now()))
        }
        connectWs(socket, token, liveState, liveEvents, liveTaskState, typingState, closed, customerIdState.value)
    } catch (e: Exception) {
        // A 401 from either request ends the session. Every other failure, including a socket
        // setup error, is shown as a bot message.
        if (e is ApiError && e.code == 401) {
            onLogout()
        } else {
            messages.add(Msg("bot", "Verbindung fehlgeschlagen: ${e.message}", now()))
        }
    }
}
