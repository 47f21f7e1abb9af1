/*
 * Performs blocking HTTP requests against a switchable origin and keeps a reconnecting WebSocket
 * open. get and post put origin in front of a path, add a bearer token when one is given, and
 * parse a successful body as a JSON object; any other status throws ApiError. connectWs posts
 * every state change to the main thread. After any close or failure it reconnects two seconds
 * later unless the shared closed flag is set.
 */
package org.zalbevik.app

import android.os.*
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.*

object Api {
  const val DEFAULT_ORIGIN = "https://vendor-portal.example"
  // Read on every request and socket connect, so changing it redirects all later calls; AppTest
  // points it at its local server.
  var origin = DEFAULT_ORIGIN
  val client = OkHttpClient()

  fun get(path: String, token: String) = call(origin + path, token)

  fun post(path: String, body: JSONObject, token: String?) = call(origin + path, token, body)

  suspend fun getPublic(url: String) = withContext(Dispatchers.IO) { call(url.replace(DEFAULT_ORIGIN, origin), null) }

  // Blocks the calling thread; get and post do not switch threads themselves, so their callers
  // must.
  private fun call(url: String, token: String?, body: JSONObject? = null): JSONObject {
    val request = Request.Builder().url(url)
    if (token != null) request.header("Authorization", "Bearer $token")
    if (body != null) request.post("$body".toRequestBody("application/json".toMediaType()))
    client.newCall(request.build()).execute().use {
      // A non-2xx status throws before the body is read; the code lets callers treat 401 as a
      // logout.
      if (!it.isSuccessful) throw ApiError(it.code)
      return JSONObject(it.body!!.string())
    }
  }
}

class ApiError(val code: Int) : Exception("HTTP $code")

class LiveEvent(val type: String, val text: String)

fun connectWs(
  socket: Ref.ObjectRef<WebSocket?>, token: String, liveState: MutableState<Boolean>, liveEvents: SnapshotStateList<LiveEvent>,
  liveTaskState: MutableState<String>, typingState: MutableState<String>, closed: Ref.BooleanRef, customerId: String,
) {
  /**
   * OkHttp calls the listener on its own threads, so every Compose state write is posted to the
   * main looper.
   */
  val main = Handler(Looper.getMainLooper())
  val request = Request.Builder().url("${Api.origin}/customers/$customerId/ws").header("Authorization", "Bearer $token")
  socket.element = Api.client.newWebSocket(request.build(), object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      main.post { liveState.value = true }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      // getString throws when "type" or "text" is missing, so such a frame adds no event.
      val event = JSONObject(text).run { LiveEvent(getString("type"), getString("text")) }
      main.post {
        liveEvents.add(event)
        if (event.type == "task") liveTaskState.value = event.text
        if (event.type == "typing") typingState.value = event.text
      }
    }

    // Routes failures through onClosed so that both paths go offline and schedule a reconnect.
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed(webSocket, 0, "")

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      main.post { liveState.value = false }
      // closed is checked only when the delay ends, so setting it within two seconds stops the
      // loop; each reconnect stores its new socket in the same ref.
      main.postDelayed({
        if (!closed.element) connectWs(socket, token, liveState, liveEvents, liveTaskState, typingState, closed, customerId)
      }, 2000)
    }
  })
}
