package ng.boba.keyboard

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.BobaStubServer

/** Helpers shared by the tests and the start: the stand-in server, the main looper, views. */
val app: Application get() = RuntimeEnvironment.getApplication()

val prefs get() = app.getSharedPreferences(BobaApi.PREFS, Context.MODE_PRIVATE)

/** Starts the stand-in server and points the app's base URL preference at it. */
fun startServer(): BobaStubServer =
  BobaStubServer.start(0).also { prefs.edit().putString(BobaApi.KEY_BASE_URL, it.baseUrl).commit() }

/** Runs the main looper until [done] holds, for up to ten seconds. */
fun idleUntil(done: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + 10_000
  while (System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return true
    Thread.sleep(20)
  }
  return false
}

/** The microphone hears [samples] samples of a steady tone, then silence; returns how many were read. */
fun hear(samples: Int): () -> Int {
  var left = samples
  ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int =
      minOf(size, left).also { n -> data.fill(1000, offset, offset + n); left -= n }
  })
  return { samples - left }
}

fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** What the screen shows, a line a visible text. */
fun screen(v: View): List<String> = views(v).filter { it.isShown && it is TextView }.map {
  val t = it as TextView
  (if (t is CompoundButton) (if (t.isChecked) "[on] " else "[off] ") else if (t is EditText) "[field] " else "") + (t.text.ifEmpty { t.hint ?: "" })
}

fun byText(v: View, text: String): TextView = views(v).filterIsInstance<TextView>().first { it.text.toString() == text }

/** A keyboard started on [field] as Android starts one. */
class Keyboard(val field: EditText, val info: EditorInfo = EditorInfo().apply { packageName = app.packageName }) {
  val service: BobaKeyboardService = Robolectric.buildService(BobaKeyboardService::class.java).create().get()
  val view: View = service.onCreateInputView()

  init {
    info.inputType = field.inputType
    val ic = field.onCreateInputConnection(info)
    (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
    service.onStartInputView(info, false)
  }

  /** The field comes back into focus: input starts again. */
  fun restart() = (service.onCreateInputMethodInterface() as InputMethod).restartInput(field.onCreateInputConnection(info), info)

  fun key(tag: String): View = view.findViewWithTag(tag)

  fun suggestions(): List<String> = views(view).filter { it.tag == "suggestion" }.map { (it as TextView).text.toString() }

  fun type(keys: String) = keys.forEach { key(if (it == ' ') "space" else it.lowercase()).performClick() }.also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun rows(): List<String> = views(view).filterIsInstance<ViewGroup>()
    .filter { g -> g.childCount > 0 && (0 until g.childCount).all { g.getChildAt(it) is TextView } }
    .map { g -> (0 until g.childCount).joinToString(" ") { (g.getChildAt(it) as TextView).text.ifEmpty { "[ ]" } } }
}
