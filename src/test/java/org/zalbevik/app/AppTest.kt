/*
 * Robolectric UI tests drive MainActivity end to end against StandIn, a local server with one
 * account for anna. Helpers match text by substring, wait up to five seconds for it, log in and
 * send chat lines. restart recreates the activity so that state is rebuilt from preferences. The
 * tests cover login errors and a stale token, socket events, photo upload, voice replies with
 * hands-free mode, and the drawer's notification switch, memories, update link and logout.
 */
package org.zalbevik.app

import android.app.*
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.net.*
import android.os.*
import android.speech.*
import android.speech.tts.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import java.io.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class AppTest {
  val standIn = StandIn(BuildConfig.VERSION_CODE).also { Api.origin = it.origin }
  val anna = standIn.add("anna@example.org", "Annas Team")
  val app = RuntimeEnvironment.getApplication()
  @get:Rule val compose = createAndroidComposeRule<MainActivity>()

  fun shown(text: String) = compose.onAllNodesWithText(text, true).fetchSemanticsNodes().any()
  fun see(text: String) = compose.waitUntil(5000) { shown(text) }
  /**
   * Substring matching is used only for the menu button, whose label starts with ☰ and goes on.
   */
  fun click(text: String) = compose.onNodeWithText(text, text == "☰").performClick()
  fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)
  fun login(expected: String = "Hey!", password: String = "geheim") {
    type("E-Mail", anna.email)
    type("Passwort", password)
    click("Anmelden")
    see(expected)
  }
  fun say(text: String, expected: String = "Du hast geschrieben: $text") {
    type("Nachricht", text)
    click("Senden")
    see(expected)
  }
  fun restart() = compose.activityRule.scenario.recreate()

  /**
   * Saves a screenshot and the semantics tree under target/ and asserts nothing.
   */
  @Test fun start() {
    val bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)
    compose.activity.window.decorView.draw(Canvas(bitmap))
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, File("target/screen.png").outputStream())
    File("target/screen.txt").writeText(compose.onRoot().printToString())
  }

  @Test fun logsInAndLoadsHome() {
    // The fixed timestamp makes the expected line "Du · 14:32" deterministic.
    anna.messages += standIn.message("user", "Neues?", "2024-05-01T14:32:10")
    login("HTTP 401", "falsch")
    login("Du · 14:32\nNeues?")
    // commit writes synchronously, so the recreated activity starts with the unknown token "alt".
    app.prefs().edit().putString("token", "alt").commit()
    restart()
    anna.workspace = null
    login("keinen Workspace")
    standIn.server.shutdown()
    restart()
    // With the server shut down, loading after the restart must fail.
    see("Verbindung fehlgeschlagen")
  }

  @Test fun chatsWithLiveActivity() {
    login("live")
    say("Wie spät?")
    see("task: Antwort auf: Wie spät?")
    click("Foto")
    val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(99)) }
    val activity = shadowOf(compose.activity)
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    see("Foto erhalten: 99 Bytes")
    standIn.server.shutdown()
    say("x", "Verbindung fehlgeschlagen")
  }

  @Test fun talks() {
    shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO")
    // Registers a recognition service so recognition counts as available before HomeScreen is
    // composed.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply { serviceInfo = ServiceInfo() })
    login()
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    click("Freihändig")
    click("Sprechen")
    recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Guten Morgen")) })
    val reply = "Du hast geschrieben: Guten Morgen"
    see(reply)
    assertEquals(reply, tts.lastSpokenText)
    // Hands-free mode starts listening again after the reply has been spoken.
    see("Hört zu")
    // On the first pass hands-free is on and listening resumes after the error; after the toggle
    // the second error must leave it off.
    for (handsFree in listOf(true, false)) {
      recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
      compose.mainClock.advanceTimeBy(1000)
      assertEquals(handsFree, shown("Hört zu"))
      click("Freihändig")
    }
  }

  @Test fun drawer() {
    login()
    say("Eins")
    click("☰")
    assertFalse(shown("Update verfügbar"))
    click("Benachrichtigungen")
    click("Erinnerungen")
    assertFalse(shown("Senden"))
    see("Eins")
    click("☰")
    click("Chat")
    say("Zwei")
    // Only "Eins" notified, because the switch was turned off before "Zwei".
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    // A higher remote versionCode makes the recreated screen offer the update.
    standIn.versionCode++
    restart()
    click("☰")
    click("Update verfügbar")
    assertEquals("${Api.DEFAULT_ORIGIN}/download.html", shadowOf(app).nextStartedActivity.dataString)
    click("Abmelden")
    see("Anmelden")
    compose.waitUntil { anna.sockets.isEmpty() }
  }
}
