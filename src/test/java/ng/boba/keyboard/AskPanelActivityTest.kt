package ng.boba.keyboard

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import ng.boba.keyboardapp.SetupActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import stubs.BobaStubServer

/** The Ask panel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AskPanelActivityTest {
  private var server: BobaStubServer? = null
  private val panels = ArrayList<ActivityController<AskPanelActivity>>()
  @After fun stop() { panels.forEach { it.destroy() }; server?.stop(); ShadowAudioRecord.clearSource() }

  private fun signIn() { server = startServer().also { BobaApi(app).createDeviceAccount(it.baseUrl) } }
  private fun open(intent: Intent = Intent()) =
    Robolectric.buildActivity(AskPanelActivity::class.java, intent.setClass(app, AskPanelActivity::class.java)).setup().also { panels.add(it) }.get()
  private fun AskPanelActivity.root() = window.decorView
  private fun AskPanelActivity.field() = views(root()).filterIsInstance<EditText>().first()
  private fun AskPanelActivity.tap(text: String) = byText(root(), text).performClick()
  private fun AskPanelActivity.shows(line: String) = idleUntil { line in screen(root()) }
  private fun AskPanelActivity.ask(q: String): String {
    field().setText(q); tap("Ask ✨")
    val answered = { screen(root()).lastOrNull { "\"$q\"" in it && it.endsWith("my answer.") } }
    assertTrue(idleUntil { answered() != null })
    return answered()!!
  }

  @Test fun signedOutOffersToOpenBoba() {
    val panel = open()
    assertTrue("Open Boba once to sign in, then you can ask from anywhere." in screen(panel.root()))
    panel.tap("Open Boba")
    assertEquals(SetupActivity::class.java.name, shadowOf(panel).nextStartedActivity.component!!.className)
    assertTrue(panel.isFinishing)
  }

  @Test fun chipsAskAndContinueTheChat() {
    signIn()
    val panel = open()
    assertTrue(panel.shows("mama Mama Put"))
    val first = panel.ask("How far?")
    assertTrue("How far?" in screen(panel.root()) && first.startsWith("Boba here.") && "question 1" in first)
    assertTrue("question 2" in panel.ask("And you?"))
    panel.tap("mama Mama Put")
    assertTrue(panel.ask("Wetin dey?").let { it.startsWith("Mama Put here.") && "question 1" in it })
    assertEquals(listOf("Wetin dey?", "How far?"), BobaApi(app).askChats().map { it.title })
  }

  @Test fun historyOpensAChatAndNewStartsOver() {
    signIn()
    val api = BobaApi(app)
    api.ask("Old question", "mama") {}
    val panel = open()
    panel.tap("🕘")
    assertTrue(panel.shows("mama Old question"))
    (byText(panel.root(), "mama Old question").parent as android.view.View).performClick()
    assertTrue(panel.shows("Old question") && idleUntil { screen(panel.root()).any { it.startsWith("Mama Put here.") } })
    assertTrue("question 2" in panel.ask("Next one"))
    assertEquals(1, api.askChats().size)
    panel.tap("New")
    assertTrue(screen(panel.root()).none { "Old question" in it })
    panel.ask("Fresh start")
    assertEquals(2, api.askChats().size)
  }

  @Test fun copyShareAndInsertTheAnswer() {
    signIn()
    val panel = open(Intent().putExtra(AskPanelActivity.EXTRA_FROM_KEYBOARD, true).putExtra(AskPanelActivity.EXTRA_TARGET_PACKAGE, "com.chat"))
    val answer = panel.ask("How far?")
    panel.tap("Copy")
    assertEquals(answer, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    panel.tap("Share")
    val share = shadowOf(panel).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(answer, share.getStringExtra(Intent.EXTRA_TEXT))
    panel.tap("Insert")
    assertTrue(panel.isFinishing)
    assertNull(AskPanelActivity.takeHandoff("com.other"))
    assertEquals(answer, AskPanelActivity.takeHandoff("com.chat")!!.insert)
  }

  @Test fun dictationTranscribesIntoTheQuestion() {
    signIn()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val heard = hear(16_000)
    val panel = open()
    panel.field().setText("Hello")
    panel.tap("🎙")
    assertTrue(idleUntil { heard() >= 16_000 })
    assertTrue(panel.shows("■ 0:00"))
    panel.tap("■ 0:00")
    assertTrue(idleUntil { panel.field().text.toString() == "Hello I heard 1.0 seconds of pcm speech" })
  }

  @Test fun selectedTextAndExtrasOpenThePanelReady() {
    signIn()
    assertEquals("What is jollof?", open(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, " What is jollof? ")).field().text.toString())
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared text")
    assertEquals(AskPanelActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
    assertEquals("Shared text", open(send).field().text.toString())
    val chat = mutableListOf<KbChat>()
    BobaApi(app).ask("Earlier", "mama", onChat = { chat.add(it) }) {}
    val panel = open(Intent().putExtra(AskPanelActivity.EXTRA_CHARACTER_ID, "mama").putExtra(AskPanelActivity.EXTRA_CONVERSATION_ID, chat[0].id))
    assertTrue(panel.shows("Earlier"))
    assertTrue(panel.ask("Later").let { it.startsWith("Mama Put here.") && "question 2" in it })
  }
}
