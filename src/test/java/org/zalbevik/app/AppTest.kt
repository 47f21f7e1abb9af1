package org.zalbevik.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.*
import android.graphics.*
import android.net.Uri
import android.os.Bundle
import android.speech.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
  val standIn = StandIn(BuildConfig.VERSION_CODE).also { Api.origin = it.origin }
  val anna = standIn.add("anna@example.org", "Annas Team")
  val app = RuntimeEnvironment.getApplication()
  @get:Rule val compose = createAndroidComposeRule<MainActivity>()

  fun see(text: String, substring: Boolean = true) = compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().any() }
  fun click(text: String) = compose.onNodeWithText(text, text == "☰").performClick()
  fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)
  fun login(password: String = "geheim", expected: String = "Hey!") {
    type("E-Mail", anna.email)
    type("Passwort", password)
    click("Anmelden")
    see(expected)
  }
  fun say(text: String) {
    type("Nachricht", text)
    click("Senden")
    see("Du hast geschrieben: $text")
  }

  /** The README's start. */
  @Test fun start() {
    val bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)
    compose.activity.window.decorView.draw(Canvas(bitmap))
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, File("target/screen.png").outputStream())
    File("target/screen.txt").writeText(compose.onRoot().printToString())
  }

  @Test fun logsInLoadsHomeAndStaysLoggedIn() {
    anna.messages += standIn.message("user", "Neues?", "2024-05-01T14:32:10")
    login("falsch", "HTTP 401")
    login(expected = "Du · 14:32\nNeues?")
    assertEquals(anna.id, app.prefs().getString("customer_id", null))
    standIn.server.shutdown()
    compose.activityRule.scenario.recreate()
    see("Verbindung fehlgeschlagen")
  }

  @Test fun chatsWithLiveActivity() {
    login(expected = "live")
    say("Wie spät?")
    see("task: Antwort auf: Wie spät?")
    click("Foto")
    val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(99)) }
    val activity = shadowOf(compose.activity)
    activity.receiveResult(activity.nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(photo)))
    see("Foto erhalten: 99 Bytes")
  }

  @Test fun talks() {
    shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO")
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply { serviceInfo = ServiceInfo() })
    login()
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(0) }
    click("Freihändig")
    click("Sprechen")
    val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Guten Morgen")) }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
    val reply = "Du hast geschrieben: Guten Morgen"
    see(reply)
    assertEquals(reply, tts.lastSpokenText)
    see("Hört zu")
  }

  @Test fun drawer() {
    login()
    say("Eins")
    click("☰")
    click("Benachrichtigungen")
    click("Erinnerungen")
    see("Eins", false)
    click("☰")
    click("Chat")
    say("Zwei")
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    standIn.versionCode++
    compose.activityRule.scenario.recreate()
    click("☰")
    click("Update verfügbar")
    assertEquals("${Api.DEFAULT_ORIGIN}/download.html", shadowOf(app).nextStartedActivity.dataString)
    click("Abmelden")
    see("Anmelden")
    compose.waitUntil { anna.sockets.isEmpty() }
  }
}
