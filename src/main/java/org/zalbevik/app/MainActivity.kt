/*
 * Hosts the Compose UI. MainActivity shows HomeScreen while a bearer token is saved in the "app"
 * preferences and LoginScreen otherwise, and both screens change that token through onToken.
 * HomeScreen sends typed, photo and spoken chat messages and shows replies, live socket events and
 * a drawer. A single state string (idle, sending, listening, speaking) and a swappable
 * startListening callback tie speech recognition, text-to-speech and hands-free mode together.
 * Memories loads the customer's memories once per customer id.
 */
package org.zalbevik.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.*
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.os.*
import android.speech.*
import android.speech.tts.*
import android.util.Base64
import androidx.activity.*
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.input.*
import java.time.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import okhttp3.*
import org.json.*

fun now() = "${LocalTime.now()}".take(5)

/**
 * One private preferences file holds both the token and the notification switch.
 */
fun Context.prefs() = getSharedPreferences("app", Context.MODE_PRIVATE)

/**
 * After a reply has been spoken, returns to idle and, in hands-free mode with microphone
 * permission and a recognizer, starts listening again, which closes the talk loop.
 */
fun finishSpeaking(startListeningRef: MutableState<() -> Unit>, state: MutableState<String>, handsFree: MutableState<Boolean>, hasMic: MutableState<Boolean>, sttAvailable: MutableState<Boolean>) {
  state.value = "idle"
  if (handsFree.value && hasMic.value && sttAvailable.value) startListeningRef.value()
}

/**
 * The initial value is used only on first composition; later recompositions keep the current
 * state.
 */
@Composable
fun <T> remembered(value: T) = remember { mutableStateOf(value) }

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      val token = remembered(prefs().getString("token", null))
      // apply saves in the background while the state changes at once and swaps the screen;
      // passing null removes the saved token, which is how logout works.
      val onToken = { value: String? -> prefs().edit().putString("token", value).apply(); token.value = value }
      token.value?.let { HomeScreen(it) { onToken(null) } } ?: LoginScreen(onToken)
    }
  }
}

@Composable
fun LoginScreen(onToken: (String) -> Unit) {
  val scope = rememberCoroutineScope()
  // Three separate states for email, password and error text, all starting empty.
  val (email, password, error) = List(3) { remembered("") }
  Column {
    TextField(email.value, { email.value = it }, label = { Text("E-Mail") })
    TextField(password.value, { password.value = it }, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation())
    Button({
      val body = JSONObject().put("email", email.value).put("password", password.value)
      // Text made only of whitespace counts as blank, so no request is made.
      if (email.value.isBlank() || password.value.isBlank()) error.value = "Bitte E-Mail und Passwort eingeben."
      else scope.launch {
        // A failed status gives "HTTP 401" etc. as the message, and a reply without "token" throws
        // JSONException; both end up in the error text.
        runCatching { withContext(Dispatchers.IO) { Api.post("/auth/login", body, null) }.getString("token") }
          .onSuccess(onToken).onFailure { error.value = "Anmeldung fehlgeschlagen: ${it.message}" }
      }
    }) { Text("Anmelden") }
    Text(error.value)
  }
}

@Composable
fun HomeScreen(token: String, onLogout: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val messages = remember { mutableStateListOf<Msg>() }
  val liveEvents = remember { mutableStateListOf<LiveEvent>() }
  val (email, customerId, liveTask, typing, input) = List(5) { remembered("") }
  val (live, update, handsFree, ttsReady) = List(4) { remembered(false) }
  val wsName = remembered("Zalbevik")
  // These refs are plain holders, not state: the reconnect loop writes socket and reads closed,
  // and neither change recomposes.
  val socket = remember { Ref.ObjectRef<WebSocket?>() }
  val closed = remember { Ref.BooleanRef() }
  // Keyed on the token, so a new token reruns the load.
  LaunchedEffect(token) {
    loadHomeScreen(messages, ctx, onLogout, token, email, customerId, wsName, socket, live, liveEvents, liveTask, typing, closed)
  }
  // The key is a remembered ref that never changes, so disposal runs only when HomeScreen leaves
  // composition, such as on logout.
  DisposableEffect(socket) { SocketDisposer(closed, socket) }
  // Notifications default to on until the switch is first saved.
  val notifyOn = remembered(ctx.prefs().getBoolean("notify", true))
  LaunchedEffect(Unit) {
    // update becomes true only if the remote versionCode is higher, e.g. 5 against 4; any failure
    // leaves it false.
    runCatching { update.value = fetchAppVersion().getInt("versionCode") > BuildConfig.VERSION_CODE }
  }

  val state = remembered("idle")
  // Checked once here and updated afterwards only by askMic's result.
  val hasMic = remembered(ctx.checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
  val sttAvailable = remembered(SpeechRecognizer.isRecognitionAvailable(ctx))
  // Held in state so listeners created earlier always call the current starter; it is replaced
  // once a recognizer exists.
  val startListeningRef = remembered(emptyStartListening())
  // ttsReady turns true only on a successful init, and until then no reply is spoken.
  val tts = remember { TextToSpeech(ctx) { if (it == TextToSpeech.SUCCESS) scope.launch(block = markTtsReady(ttsReady)) } }

  fun send(text: String, photo: ByteArray?, spoken: Boolean) {
    // A photo with empty text is still sent.
    if (text.isBlank() && photo == null) return
    input.value = ""
    // The message is shown before the request. decodeByteArray returns null for bytes it cannot
    // decode, so such a photo is sent but not displayed.
    messages.add(Msg("user", text, now(), photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }))
    state.value = "sending"
    // org.json drops a key whose value is null, so a text-only payload has no "image" key.
    val payload = JSONObject().put("message", text).put("image", photo?.let { Base64.encodeToString(it, Base64.DEFAULT) })
    scope.launch {
      try {
        // customerId is read when the message is sent and is still empty before the home data has
        // loaded.
        val reply = withContext(Dispatchers.IO) { postChatMessage(customerId.value, payload, token) }.getString("reply")
        messages.add(Msg("bot", reply, now()))
        if (notifyOn.value) ctx.getSystemService(NotificationManager::class.java)!!.run {
          createNotificationChannel(NotificationChannel("replies", "Antworten", NotificationManager.IMPORTANCE_DEFAULT))
          // The notification id is the list size, e.g. 2 after the first exchange, so each reply
          // gets a new id while the list grows.
          notify(messages.size, Notification.Builder(ctx, "replies").setSmallIcon(R.drawable.ic_fg).setContentTitle(reply).build())
        }
        // Only replies to spoken input are read aloud, and only after TTS is ready.
        state.value = if (spoken && ttsReady.value) "speaking" else "idle"
        // QUEUE_FLUSH drops any speech still queued; the utterance id makes the progress listener
        // report this reply.
        if (state.value == "speaking") tts.speak(reply, TextToSpeech.QUEUE_FLUSH, null, "reply")
      } catch (e: Exception) {
        state.value = "idle"
        // A 401 logs out, and any other failure, including JSON errors, is shown as a bot message.
        if (e is ApiError && e.code == 401) onLogout() else messages.add(Msg("bot", "Verbindung fehlgeschlagen: ${e.message}", now()))
      }
    }
  }

  // Created once; when recognition is unavailable it stays null and starting to listen does
  // nothing.
  val recognizer = remember { if (sttAvailable.value) SpeechRecognizer.createSpeechRecognizer(ctx) else null }
  DisposableEffect(recognizer) {
    recognizer?.setRecognitionListener(object : RecognitionListener {
      override fun onResults(results: Bundle) {
        state.value = "idle"
        // Passes the first hypothesis, or "" when there is none, which send then drops;
        // spoken=true makes the reply be read aloud.
        send(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty(), null, true)
        scope.launch(block = startListeningOnResults(startListeningRef, state, handsFree))
      }

      override fun onError(error: Int) {
        state.value = "idle"
        scope.launch(block = startListeningOnError(startListeningRef, state, handsFree))
      }

      override fun onReadyForSpeech(params: Bundle?) {}
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(rmsdB: Float) {}
      override fun onBufferReceived(buffer: ByteArray?) {}
      override fun onEndOfSpeech() {}
      override fun onPartialResults(results: Bundle?) {}
      override fun onEvent(type: Int, params: Bundle?) {}
    })
    // Installed only with a recognizer; the lambda sets "listening" before starting so the button
    // label updates.
    if (recognizer != null) startListeningRef.value = {
      state.value = "listening"
      recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
    }
    RecognizerDisposableEffect(recognizer)
  }
  DisposableEffect(tts) {
    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(id: String?) {}

      override fun onDone(id: String?) {
        // Progress callbacks arrive off the composition thread; launching in the composition's
        // scope moves the state changes back onto it.
        scope.launch { speakOnDone(startListeningRef, state, handsFree, hasMic, sttAvailable)() }
      }

      @Deprecated("")
      override fun onError(id: String?) {
        scope.launch { speakOnError(startListeningRef, state, handsFree, hasMic, sttAvailable)() }
      }
    })
    TtsDisposableEffect(tts)
  }
  // Granting permission does not start listening; the user taps again.
  val askMic = rememberLauncherForActivityResult(RequestPermission()) { hasMic.value = it }
  val pickPhoto = rememberLauncherForActivityResult(GetContent()) { uri ->
    uri?.let { ctx.contentResolver.openInputStream(it)?.readBytes() }?.let { send(input.value, it, false) }
  }

  val drawer = rememberDrawerState(DrawerValue.Closed)
  val section = remembered("chat")
  val select = SectionSelectHandler(scope, section, drawer)
  ModalNavigationDrawer({
    ModalDrawerSheet {
      Text("${email.value}\n${wsName.value}")
      TextButton({ select("chat") }) { Text("Chat") }
      TextButton({ select("memories") }) { Text("Erinnerungen") }
      // The switch has no handler of its own, so taps reach the item, which flips notifyOn.
      NavigationDrawerItem({ Text("Benachrichtigungen") }, notifyOn.value, { NotifyToggle(ctx, notifyOn)(!notifyOn.value) }, badge = { Switch(notifyOn.value, null) })
      if (update.value) TextButton(DrawerUpdateAction(OpenDownloadPage(ctx))) { Text("Update verfügbar") }
      TextButton(DrawerLogoutAction(onLogout)) { Text("Abmelden") }
    }
  }, drawerState = drawer) {
    Column {
      TextButton({ scope.launch { drawer.open() } }) { Text("☰ ${wsName.value} · ${email.value} · ${if (live.value) "live" else "offline"}") }
      // Shows task and typing on the first line, then the last three events, e.g. b, c, d out of
      // a, b, c, d.
      Text(liveEvents.takeLast(3).joinToString("\n", "${liveTask.value} ${typing.value}\n") { "${it.type}: ${it.text}" })
      // Returning early hides the chat list and the input rows while memories are shown.
      if (section.value == "memories") return@Column Memories(customerId.value, token)
      // asReversed is a live view, and reverseLayout puts its first item, the newest message, at
      // the bottom.
      LazyColumn(Modifier.weight(1f), reverseLayout = true) {
        items(messages.asReversed()) {
          Text("${if (it.role == "user") "Du" else "Zalbevik"} · ${it.time}\n${it.text}")
          it.image?.let { image -> Image(image.asImageBitmap(), null) }
        }
      }
      Row {
        TextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("Nachricht") })
        TextButton({ send(input.value, null, false) }) { Text("Senden") }
      }
      Row {
        TextButton({ pickPhoto.launch("image/*") }) { Text("Foto") }
        // Without permission the first tap only asks for it.
        TextButton({ if (!hasMic.value) askMic.launch(RECORD_AUDIO) else if (sttAvailable.value) startListeningRef.value() }) {
          Text(if (state.value == "listening") "Hört zu …" else "Sprechen")
        }
        FilterChip(handsFree.value, { handsFree.value = !handsFree.value }, { Text("Freihändig") })
      }
    }
  }
}

@Composable
fun Memories(customerId: String, token: String) {
  // Holds "" while loading, then either the list or a message string.
  val result = remembered<Any>("")
  LaunchedEffect(customerId) {
    result.value = runCatching {
      val memories = withContext(Dispatchers.IO) { fetchMemories(customerId, token) }.getJSONArray("memories")
      // An empty list becomes a text so that it is shown like an error.
      List(memories.length()) { memories.getString(it) }.ifEmpty { "Noch keine Erinnerungen." }
    }.getOrElse { "Verbindung fehlgeschlagen: ${it.message}" }
  }
  val items = result.value as? List<*> ?: return Text("${result.value}")
  val key = brainItemKey(brainItemDefaultKey(), items)
  // Each row uses key(it), or its index when that is null.
  LazyColumn { items(items.size, { key(it) ?: it }, brainItemContentType({ null }, items)) { Text("${items[it]}") } }
}
