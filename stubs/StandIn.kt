/* Stand-in for the vendor portal's server (API, WebSocket, app-version.json) on okhttp's MockWebServer. */
package stubs

import java.time.LocalDateTime
import java.util.*
import okhttp3.*
import okhttp3.mockwebserver.*
import okhttp3.mockwebserver.Dispatcher
import org.json.*

class StandIn(var versionCode: Int) : Dispatcher() {
  class Account(val email: String, var workspace: String?, val id: String, val token: String = "${UUID.randomUUID()}") {
    val messages = mutableListOf<JSONObject>()
    val sockets = mutableListOf<WebSocket>()
  }

  val accounts = mutableListOf<Account>()
  val server = MockWebServer().also { it.dispatcher = this }
  val origin = "${server.url("")}".trimEnd('/')

  fun add(email: String, workspace: String?) = Account(email, workspace, "c${accounts.size}").also { accounts += it }

  fun send(account: Account, type: String, text: String) = account.sockets.forEach { it.send("${JSONObject().put("type", type).put("text", text)}") }

  fun message(role: String, content: String, at: Any = LocalDateTime.now()) = JSONObject().put("role", role).put("content", content).put("created_at", "$at")

  @Synchronized
  override fun dispatch(request: RecordedRequest): MockResponse {
    val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
    val account = accounts.find { request.getHeader("Authorization") == "Bearer ${it.token}" }
    val answer = when (request.path!!.substringBefore('?').removePrefix("/customers/${account?.id}/")) {
      "/app-version.json" -> JSONObject().put("versionCode", versionCode)
      "/auth/login" -> accounts.find { it.email == body["email"] && body["password"] == "geheim" }?.let { JSONObject().put("token", it.token) }
      "/auth/me" -> account?.run {
        val workspaces = listOfNotNull(workspace).map { JSONObject().put("customer_id", id).put("instance_name", it) }
        JSONObject().put("user", JSONObject().put("email", email)).put("workspaces", JSONArray(workspaces))
      }
      "activity" -> JSONObject().put("messages", JSONArray(account!!.messages.takeLast(30)))
      "memories" -> JSONObject().put("memories", JSONArray(account!!.messages.filter { it["role"] == "user" && it["content"] != "" }.map { it["content"] }))
      "chat" -> {
        val text = body.getString("message")
        val image = body.optString("image")
        send(account!!, "typing", "Zalbevik schreibt …")
        send(account, "task", "Antwort auf: $text")
        val reply = if (image == "") "Du hast geschrieben: $text" else "Foto erhalten: ${Base64.getMimeDecoder().decode(image).size} Bytes"
        account.messages += listOf(message("user", text).put("image", image), message("bot", reply))
        send(account, "typing", "")
        JSONObject().put("reply", reply)
      }
      "ws" -> return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          account!!.sockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          account!!.sockets -= webSocket
          webSocket.close(code, null)
        }
      })
      else -> null
    }
    return answer?.let { MockResponse().setBody("$it") } ?: MockResponse().setResponseCode(if (account == null) 401 else 404)
  }
}
