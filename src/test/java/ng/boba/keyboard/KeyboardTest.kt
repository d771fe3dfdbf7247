package ng.boba.keyboard

import android.Manifest
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.os.Vibrator
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import ng.boba.keyboardapp.SetupActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** BobaKeyboardService driven with a real InputConnection from an EditText. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
  private val settings = KeyboardSettings(app)
  private val field = EditText(app)
  @After fun clear() = ShadowAudioRecord.clearSource()

  private fun keyboard(vararg values: Pair<String, Any>) = settings.update(mapOf(*values)).let { Keyboard(field) }
  private fun text() = field.text.toString()

  @Test fun typingBackspaceAndEnterReachTheField() {
    val kb = keyboard("autoCapitalize" to false)
    kb.type("hello")
    kb.key("⌫").performClick()
    assertEquals("hell", text())
    field.selectAll(); kb.key("⌫").performClick()
    assertEquals("", text())
    kb.type("ok"); kb.key("⏎").performClick()
    assertEquals("ok\n", text())
    var action = 0
    field.setOnEditorActionListener { _, id, _ -> action = id; true }
    kb.info.imeOptions = EditorInfo.IME_ACTION_SEND
    kb.key("⏎").performClick(); kb.idle()
    assertEquals(EditorInfo.IME_ACTION_SEND to "ok\n", action to text())
  }

  @Test fun shiftAndSymbols() {
    val kb = keyboard("autoCapitalize" to false)
    kb.key("⇧").performClick()
    assertEquals("H", (kb.key("h") as android.widget.TextView).text)
    kb.type("hi")
    kb.key("?123").performClick()
    assertTrue(kb.rows().contains("1 2 3 4 5 6 7 8 9 0"))
    kb.type("1@")
    kb.key("ABC").performClick()
    kb.type("a")
    assertEquals("Hi1@a", text())
  }

  @Test fun rowsAndColoursFollowTheSettingsEachTimeTheyAreShown() {
    val kb = keyboard("numberRow" to false, "keyHeight" to "normal")
    assertEquals("q w e r t y u i o p", kb.rows()[1])
    settings.update(mapOf("numberRow" to true, "keyHeight" to "large", "theme" to "matcha", "suggestions" to false))
    kb.service.onStartInputView(kb.info, false)
    assertEquals(listOf("1 2 3 4 5 6 7 8 9 0", "q w e r t y u i o p"), kb.rows().take(2))
    val density = app.resources.displayMetrics.density
    assertEquals(((56 * density).toInt() - (6 * density).toInt()), kb.key("q").layoutParams.height)
    val theme = KeyboardTheme.byId("matcha")
    assertEquals(listOf(theme.key, theme.modKey, theme.accent),
      listOf("q", "⇧", "⏎").map { (kb.key(it).background as GradientDrawable).color!!.defaultColor })
  }

  @Test fun suggestionsCompleteAndPredict() {
    val kb = keyboard("autoCapitalize" to false)
    assertEquals(listOf("I", "How", "Abeg"), kb.suggestions())
    kb.type("abou")
    assertEquals("about", kb.suggestions()[0])
    views(kb.view).first { it.tag == "suggestion" }.performClick(); kb.idle()
    assertEquals("about ", text())
    kb.type("how ")
    assertEquals(listOf("far", "are", "you"), kb.suggestions())
    views(kb.view).first { it.tag == "suggestion" }.performClick()
    assertEquals("about how far ", text())
    settings.update(mapOf("suggestions" to false)); kb.service.onStartInputView(kb.info, false)
    assertEquals(emptyList<String>(), kb.suggestions())
  }

  @Test fun autocorrectOnSpaceAndPunctuation() {
    keyboard("autoCapitalize" to false).type("abotu teh, she said many more of those freind ")
    assertEquals("about the, she said many more of those friend ", text())
    field.setText("")
    keyboard("autocorrect" to false).type("abotu ")
    assertEquals("abotu ", text())
  }

  @Test fun autoCapitaliseAtSentenceStarts() {
    field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    val kb = keyboard("autoCapitalize" to true, "doubleSpacePeriod" to false)
    kb.type("hi. ok")
    assertEquals("Hi. Ok", text())
    field.setText("")
    keyboard("autoCapitalize" to false).type("hi")
    assertEquals("hi", text())
  }

  @Test fun doubleSpaceFullStop() {
    keyboard("autoCapitalize" to false).type("ok  so  ")
    assertEquals("ok. so. ", text())
    field.setText("")
    keyboard("doubleSpacePeriod" to false).type("ok  ")
    assertEquals("ok  ", text())
  }

  @Test fun learnedWordsSurviveANewKeyboard() {
    // A learned word that no bundled word shares a prefix with: any bundled word would outrank one use.
    keyboard("autoCapitalize" to false).type("wahala zlorb ")
    field.setText("")
    val kb = Keyboard(field)
    kb.type("wahala ")
    assertEquals("zlorb", kb.suggestions()[0])
    kb.type("zl")
    assertEquals("zlorb", kb.suggestions()[0])
  }

  @Test fun popOutLettersVibrationAndSound() {
    val kb = keyboard("keyPopup" to true, "vibration" to "light", "sound" to true)
    val popup = views(kb.view).first { it is android.widget.TextView && it.tag == null && it.visibility == View.GONE }
    fun touch(key: View, action: Int) = key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 5f, 0))
    touch(kb.key("q"), MotionEvent.ACTION_DOWN)
    assertEquals(View.VISIBLE to "q", popup.visibility to (popup as android.widget.TextView).text.toString())
    touch(kb.key("q"), MotionEvent.ACTION_UP)
    assertEquals(View.GONE, popup.visibility)
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    kb.key("w").performClick()
    val light = vibrator.milliseconds
    settings.update(mapOf("vibration" to "strong", "keyPopup" to false))
    kb.key("e").performClick()
    assertTrue(vibrator.milliseconds > light)
    touch(kb.key("r"), MotionEvent.ACTION_DOWN)
    assertEquals(View.GONE, popup.visibility)
  }

  @Test fun askKeyOpensThePanelAndInsertComesBack() {
    val server = startServer()
    BobaApi(app).createDeviceAccount(server.baseUrl)
    val kb = keyboard()
    kb.key("✨").performClick()
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(listOf(true, app.packageName), listOf(intent.getBooleanExtra(AskPanelActivity.EXTRA_FROM_KEYBOARD, false), intent.getStringExtra(AskPanelActivity.EXTRA_TARGET_PACKAGE)))
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    val panel = Robolectric.buildActivity(AskPanelActivity::class.java, intent).setup().get()
    kb.key("✨").performClick()
    assertTrue(panel.isFinishing)
    val panel2 = Robolectric.buildActivity(AskPanelActivity::class.java, intent).setup().get()
    views(panel2.window.decorView).filterIsInstance<EditText>().first().setText("How far?")
    byText(panel2.window.decorView, "Ask ✨").performClick()
    assertTrue(idleUntil { views(panel2.window.decorView).any { it.tag == "actions" && it.visibility == View.VISIBLE } })
    byText(panel2.window.decorView, "Insert").performClick()
    val other = Keyboard(EditText(app), EditorInfo().apply { packageName = "com.other" })
    assertEquals("", other.field.text.toString())
    kb.restart()
    assertTrue(text().startsWith("Boba here. You asked: \"How far?\""))
    server.stop()
  }

  @Test fun micKeyAsksPermissionThenTypesTheTranscription() {
    val server = startServer()
    val kb = keyboard()
    kb.key("🎙").performClick()
    assertEquals(MicPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    fun record(samples: Int, toast: String?) {
      val heard = hear(samples)
      kb.key("🎙").performClick()
      assertTrue(idleUntil { heard() >= samples })
      kb.key("■").performClick()
      if (toast != null) assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == toast })
    }
    record(1_000, "Didn't catch that - hold on a bit longer.")
    record(16_000, "Sign in to Boba first.")
    BobaApi(app).createDeviceAccount(server.baseUrl)
    field.setText("Note:"); field.setSelection(5)
    record(16_000, null)
    assertTrue(idleUntil { text() == "Note: I heard 1.0 seconds of pcm speech" })
    server.stop()
  }

  @Test fun settingsKeyOpensSetupAtItsSettingsCard() {
    keyboard().key("⚙").performClick()
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(SetupActivity::class.java.name to "keyboard_settings", intent.component!!.className to intent.getStringExtra("ng.boba.keyboard.OPEN"))
  }
}
