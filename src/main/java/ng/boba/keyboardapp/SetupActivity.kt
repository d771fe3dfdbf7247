/*
 * Builds the keyboard's onboarding and settings screen in code, with no layout files. onCreate
 * puts one vertical content layout inside a ScrollView, and render() clears and rebuilds every
 * card from current state whenever something changes. State shared between steps lives in fields:
 * user holds the last account JSON, codeSentTo the pending email, and busy marks a request in
 * flight. Every network call runs on the single-thread io executor, and its result is posted back
 * to the main Handler before any field or view is touched. Settings writes go through
 * settings.update and are usually followed by render so the highlighted choices match the stored
 * values.
 */
package ng.boba.keyboardapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import ng.boba.keyboard.BobaApi
import ng.boba.keyboard.BobaKeyboardService
import ng.boba.keyboard.KeyboardSettings
import ng.boba.keyboard.KeyboardTheme
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The onboarding screen: turning the keyboard on, then account + settings.
 */
class SetupActivity : Activity() {

  private lateinit var api: BobaApi
  private lateinit var content: LinearLayout
  private lateinit var settings: KeyboardSettings
  /**
   * One worker thread, so account calls run one at a time in the order they are submitted; it is
   * shut down in onDestroy.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Brings background results back to the UI thread, which is the only place fields and views are
   * changed.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * True while a run() job is in flight; it is set and cleared only on the main thread.
   */
  private var busy = false

  // Boba palette
  private val cream = Color.parseColor("#FFF6EC")
  private val ink = Color.parseColor("#3B2418")
  private val inkSoft = Color.parseColor("#8A6F60")
  private val tapioca = Color.parseColor("#4A2C1D")
  private val mango = Color.parseColor("#FFB547")
  private val matcha = Color.parseColor("#7CCB8B")
  private val strawberry = Color.parseColor("#FF7AA2")
  /**
   * Address a sign-in code was sent to; null means no code step is pending.
   */
  private var codeSentTo: String? = null
  /**
   * Latest account JSON from the server; it stays null until the first fetch succeeds, and render
   * shows that as "Connecting…".
   */
  private var user: JSONObject? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = BobaApi(this)
    settings = KeyboardSettings(this)
    window.statusBarColor = cream
    content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(28), dp(20), dp(40))
    }
    setContentView(ScrollView(this).apply { setBackgroundColor(cream); addView(content) })
    // api must exist before this call, and render runs right after it without waiting for an
    // account, so the first screen always shows the connecting state.
    ensureAccount()
    render()
    // If opened with the keyboard_settings extra, scroll to the settings card.
    if (intent?.getStringExtra("ng.boba.keyboard.OPEN") == "keyboard_settings") {
      // The delay gives layout a pass so the card's top is measured before scrolling; render tags
      // the settings card so findViewWithTag can find it, and the ScrollView set above is
      // content's parent.
      main.postDelayed({
        content.findViewWithTag<View>("settings")
          ?.let { (content.parent as ScrollView).smoothScrollTo(0, it.top) }
      }, 300)
    }
  }

  /**
   * Re-rendering here picks up enable and switch changes made in system settings while this screen
   * was paused.
   */
  override fun onResume() { super.onResume(); render(); refreshUser() }

  /**
   * shutdownNow drops queued jobs and interrupts the running one as the activity goes away.
   */
  override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

  /**
   * Creates a device account off the main thread only when not already signed in; on success it
   * fetches the user, and on any exception it shows a connectivity toast.
   */
  private fun ensureAccount() {
    if (api.signedIn) return
    io.execute {
      runCatching { api.createDeviceAccount(api.baseUrl ?: "https://api.service.example") }
        .onSuccess { main.post { refreshUser() } }
        .onFailure { main.post { toast("Can't reach Boba right now. Check your internet.") } }
    }
  }

  private fun refreshUser() {
    if (!api.signedIn) return
    io.execute {
      // getOrNull turns any exception into null, so a failed fetch returns quietly and leaves user
      // unchanged.
      val u = runCatching { api.me() }.getOrNull() ?: return@execute
      // user is assigned and the screen rendered together on the main thread, so the account card
      // never reads a half-updated field.
      main.post { user = u; render() }
    }
  }

  private fun render() {
    // Everything is rebuilt from scratch, so any state must live in fields or settings rather than
    // in views; text typed into the try-it field is lost on every call.
    content.removeAllViews()
    content.addView(text("🧋", 44f, ink).apply { gravity = Gravity.CENTER })
    content.addView(text("Boba Keyboard", 28f, ink, bold = true).apply { gravity = Gravity.CENTER })
    content.addView(text("Character voice notes and quick answers, right inside WhatsApp, IG or any app.", 15f, inkSoft).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(4), 0, dp(18)) })

    // If the full Boba app is already installed, it ships this same keyboard —
    // point people at one install instead of two identical keyboards.
    if (mainAppInstalled()) {
      content.addView(card { col ->
        col.addView(heading("You already have the Boba app"))
        col.addView(text("The Boba app includes this same keyboard, so you only need one of them. Keep using the keyboard from the Boba app and you can uninstall Boba Keyboard.", 14.5f, inkSoft))
        col.addView(button("Open the Boba app", mango, ink) {
          // Nothing happens if the package manager returns no launch intent.
          packageManager.getLaunchIntentForPackage(MAIN_APP)?.let { startActivity(it) }
        })
      })
    }

    content.addView(card {
      it.addView(heading("Turn it on"))
      // Each step shows a tick once its system check passes, and it then hides its action button.
      it.addView(step(1, isEnabled(), "Enable Boba Keyboard", "Open settings") {
        startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
      })
      it.addView(step(2, isSelected(), "Switch to Boba Keyboard", "Choose") {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
      })
    })

    content.addView(card { col ->
      col.addView(heading("Your account"))
      val u = user
      // optBoolean gives false when the key is missing, so a response without signedIn counts as a
      // guest.
      val signedIn = u?.optBoolean("signedIn") == true
      // Chooses the status line, for example a null user gives "Connecting…", and a signed-in user
      // with an empty email gives "Signed in as your Google account".
      val status = when {
        u == null -> "Connecting…"
        signedIn -> "Signed in as ${u.optString("email").ifEmpty { "your Google account" }}"
        else -> "Guest - sign in to use the same credits and history as the Boba app and website."
      }
      col.addView(text(status, 14.5f, inkSoft))
      // Credits only appear once a user object has arrived.
      if (u != null) col.addView(text("Credits: ${formatCredits(u.optDouble("credits"))}", 18f, ink, bold = true)
        .apply { setPadding(0, dp(8), 0, dp(4)) })
      // The sign-in form is offered only to known guests, never while the screen is still
      // connecting.
      if (u != null && !signedIn) signInForm(col)
      if (u != null) {
        if ("https://app.service.example".isNotEmpty())
          col.addView(button("Top up credits", mango, ink) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example")))
          })
        else col.addView(text("Top up credits in the Boba app.", 13f, inkSoft).apply { setPadding(0, dp(6), 0, 0) })
      }
    })

    // The finished card is tagged "settings", which is what onCreate's delayed scroll looks up.
    content.addView(card { col ->
      col.addView(heading("Look & typing"))
      col.addView(themePicker())
      col.addView(toggle("Word suggestions", KeyboardSettings.KEY_SUGGESTIONS))
      col.addView(toggle("Autocorrect", KeyboardSettings.KEY_AUTOCORRECT))
      col.addView(toggle("Auto-capitalise", KeyboardSettings.KEY_AUTOCAP))
      col.addView(toggle("Double-space full stop", KeyboardSettings.KEY_DOUBLE_SPACE))
      col.addView(toggle("Number row", KeyboardSettings.KEY_NUMBER_ROW))
      col.addView(toggle("Pop-out letters", KeyboardSettings.KEY_KEY_POPUP))
      col.addView(vibrationRow())
      col.addView(toggle("Sound on keypress", KeyboardSettings.KEY_SOUND))
      col.addView(keySizeRow())
      // A live text field to test the keyboard; it gets fresh, full-width layout params with a
      // 10dp top gap.
      col.addView(EditText(this@SetupActivity).apply {
        hint = "Try your keyboard here…"
        setHintTextColor(inkSoft); setTextColor(ink)
        background = rounded(cream, dp(18).toFloat())
        setPadding(dp(14), dp(12), dp(14), dp(12))
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(10) })
    }.apply { tag = "settings" })
  }

  // ---- account: Google Sign In + email code ----

  private fun signInForm(panel: LinearLayout) {
    // Adds the free-credit prompt to the guest's account card, followed by the sign-in button.
    panel.addView(text("🎁 Sign in to get your free credits - about 3 voice notes.", 14f, ink).apply { setPadding(0, dp(4), 0, dp(4)) })
    // Google sign-in through Credential Manager.
    if ("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com".isNotEmpty()) {
      // Returns after adding the Google button, so the not-set-up message appears only when this
      // branch is skipped.
      panel.addView(button("Continue with Google", Color.WHITE, ink) { googleSignIn() })
      return
    }
    panel.addView(text("Sign-in isn't set up on this build yet.", 14f, inkSoft))
  }

  // Email code sign-in: sends a code to the typed address; not shown by the form above.
  private fun sendEmailCode(input: EditText) {
    val email = input.text.toString().trim()
    // Empty addresses and taps made while another request is running are ignored.
    if (email.isEmpty() || busy) return
    run({ api.startEmailSignIn(email) }) {
      // Storing the address before render marks the code step as pending.
      codeSentTo = email
      render()
    }
  }

  // Checks the 6-digit code sent to codeSentTo.
  private fun verifyEmailCode(input: EditText) {
    val code = input.text.toString().trim()
    // Only an exact six-character code is sent after trimming; for example " 123456 " trims to six
    // characters and passes, while "12345" is ignored.
    if (code.length == 6 && !busy) {
      // Relies on codeSentTo having been set by sendEmailCode; a success clears it so the code
      // step goes away.
      run({ api.verifyEmailCode(codeSentTo!!, code) }) { u ->
        user = u; codeSentTo = null; toast("Signed in 🎉"); render()
      }
    }
  }

  private fun cancelEmailCode(view: View) {
    // Clearing codeSentTo drops the pending code step, and render redraws the screen without it.
    codeSentTo = null
    render()
  }

  private fun googleSignIn() {
    val option = GetGoogleIdOption.Builder()
      .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
      .setFilterByAuthorizedAccounts(false)
      .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val cm = CredentialManager.create(this)
    // The callback runs on mainExecutor, so it can call run(), toast and render directly.
    cm.getCredentialAsync(this, request, CancellationSignal(), mainExecutor,
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          val credential = result.credential
          if (credential is CustomCredential &&
              credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            // createFrom reads the ID token out of the credential's data bundle, and run() then
            // exchanges it with the server off the main thread.
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
            run({ api.signInWithGoogle(idToken) }) { u ->
              user = u; toast("Signed in 🎉"); render()
            }
          } else toast("Google sign-in didn't return an account.")
        }
        // Every GetCredentialException, including a device with no accounts, shows the same
        // cancelled message.
        override fun onError(e: GetCredentialException) { toast("Google sign-in cancelled.") }
      })
  }

  // ---- settings cards ----

  private fun themePicker(): View {
    val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(0, dp(6), 0, dp(10))
    }
    // Read once, so each swatch is compared against the theme that was stored before this render.
    val current = settings.getTheme().id
    for (t in KeyboardTheme.ALL) {
      val card = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(4), 0, dp(4), 0)
        // A tap saves the theme id and re-renders, so the highlighted border moves to the new
        // choice.
        setOnClickListener { settings.update(mapOf(KeyboardSettings.KEY_THEME to t.id)); render() }
      }
      // Mini swatch: keyboard panel with two key chips and an accent chip.
      val swatch = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
          setColor(t.bg); cornerRadius = dp(14).toFloat()
          val selected = t.id == current
          // The selected swatch gets a 3dp strawberry border and the others a 1dp border.
          setStroke(dp(if (selected) 3 else 1), if (selected) strawberry else Color.parseColor("#33000000"))
        }
      }
      // Draws two key chips and one accent chip, each 10 by 14 dp, inside the panel colour.
      for (c in listOf(t.key, t.key, t.accent)) {
        swatch.addView(View(swatch.context).apply { background = rounded(c, dp(3).toFloat()) },
          LinearLayout.LayoutParams(dp(10), dp(14)).apply { setMargins(dp(2), 0, dp(2), 0) })
      }
      card.addView(swatch, LinearLayout.LayoutParams(dp(60), dp(42)))
      card.addView(text(t.name, 12f, ink).apply { gravity = Gravity.CENTER })
      row.addView(card)
    }
    scroll.addView(row)
    return scroll
  }

  private fun toggle(label: String, key: String): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, dp(4), 0, dp(4))
    addView(text(label, 15.5f, ink), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    addView(Switch(this@SetupActivity).apply {
      // Keys that were never stored fall back to BOOLEAN_DEFAULTS, and to false if that map has no
      // entry.
      isChecked = settings.prefs.getBoolean(key, KeyboardSettings.BOOLEAN_DEFAULTS[key] ?: false)
      // The switch saves at once with no re-render, because it already shows its new state.
      setOnCheckedChangeListener { _, v -> settings.update(mapOf(key to v)) }
    })
  }

  private fun vibrationRow(): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, dp(6), 0, dp(4))
    addView(text("Vibration", 15.5f, ink), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val current = settings.getVibration()
    // Pairs each value stored in settings with its short label; only the pill whose value matches
    // the current setting is drawn filled.
    for ((value, label) in listOf("off" to "Off", "light" to "Light", "medium" to "Med", "strong" to "Strong")) {
      val selected = value == current
      addView(text(label, 13f, if (selected) Color.WHITE else ink, bold = true).apply {
        gravity = Gravity.CENTER
        background = rounded(if (selected) tapioca else cream, dp(16).toFloat())
        // A tap saves the chosen value, then re-renders so the filled pill follows the choice.
        setOnClickListener { settings.update(mapOf(KeyboardSettings.KEY_VIBRATION to value)); render() }
      }, LinearLayout.LayoutParams(dp(52), dp(34)).apply { leftMargin = dp(4) })
    }
  }

  private fun keySizeRow(): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, dp(6), 0, dp(4))
    addView(text("Key size", 15.5f, ink), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // Falls back to "normal" when keyHeight was never stored, so M is highlighted on first run.
    val current = settings.prefs.getString(KeyboardSettings.KEY_HEIGHT, "normal")
    for ((value, label) in listOf("small" to "S", "normal" to "M", "large" to "L")) {
      val selected = value == current
      addView(text(label, 15f, if (selected) Color.WHITE else ink, bold = true).apply {
        gravity = Gravity.CENTER
        background = rounded(if (selected) tapioca else cream, dp(16).toFloat())
        setOnClickListener { settings.update(mapOf(KeyboardSettings.KEY_HEIGHT to value)); render() }
      }, LinearLayout.LayoutParams(dp(40), dp(34)).apply { leftMargin = dp(6) })
    }
  }

  // ---- system state ----

  /** The full Boba app bundles this keyboard, so when it's installed we steer
   *  people to it instead of this standalone app. */
  private fun mainAppInstalled(): Boolean =
    try { packageManager.getPackageInfo(MAIN_APP, 0); true } catch (e: Exception) { false }

  private fun isEnabled(): Boolean {
    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    // True when this app's keyboard service component appears among the enabled input methods.
    return imm.enabledInputMethodList.any {
      it.component == ComponentName(this, BobaKeyboardService::class.java)
    }
  }

  private fun isSelected(): Boolean {
    // Reads the system default input method as a flattened component string; if none is set the
    // answer is false, otherwise it is unflattened and compared with this app's service.
    val current = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
      ?: return false
    return ComponentName.unflattenFromString(current) ==
      ComponentName(this, BobaKeyboardService::class.java)
  }

  // ---- helpers ----

  private fun <T> run(work: () -> T, then: (T) -> Unit) {
    // Marks the screen busy and re-renders before the work starts; guards such as sendEmailCode
    // check busy to refuse a second request.
    busy = true; render()
    io.execute {
      // runCatching captures any exception, so the worker thread never throws, and the Result is
      // carried over to the main thread.
      val result = runCatching(work)
      main.post {
        busy = false
        result.onSuccess(then)
        // On failure it shows the exception message, or a fallback if there is none, and
        // re-renders; on success, then is responsible for rendering.
        result.exceptionOrNull()?.let { toast(it.message ?: "Something went wrong."); render() }
      }
    }
  }

  /**
   * Styles the card first and calls build last, so callers add their children into the finished
   * card; the layout params leave a 16dp gap below each card.
   */
  private fun card(build: (LinearLayout) -> Unit): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(Color.WHITE, dp(28).toFloat())
    elevation = dp(2).toFloat()
    setPadding(dp(18), dp(16), dp(18), dp(18))
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      .apply { bottomMargin = dp(16) }
    build(this)
  }

  private fun heading(title: String) =
    text(title, 19f, ink, bold = true).apply { setPadding(0, 0, 0, dp(6)) }

  private fun step(n: Int, done: Boolean, title: String, action: String, onClick: () -> Unit): View =
    LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, dp(6), 0, dp(6))
      // The badge shows the step number until the step is done, then shows a white tick on a
      // matcha circle.
      addView(text(if (done) "✓" else "$n", 15f, if (done) Color.WHITE else ink, bold = true).apply {
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (done) matcha else cream) }
      }, LinearLayout.LayoutParams(dp(32), dp(32)))
      addView(text(title, 15f, ink).apply { setPadding(dp(10), 0, dp(6), 0) },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      if (!done) addView(text(action, 14f, ink, bold = true).apply {
        gravity = Gravity.CENTER
        setPadding(dp(14), dp(8), dp(14), dp(8))
        background = rounded(mango, dp(18).toFloat())
        setOnClickListener { onClick() }
      })
    }

  /**
   * A full-width, pill-shaped, tappable TextView; a white background also gets a faint outline so
   * the button stays visible on the white card.
   */
  private fun button(label: String, bg: Int, fg: Int, onClick: () -> Unit) =
    text(label, 16f, fg, bold = true).apply {
      gravity = Gravity.CENTER
      setPadding(dp(16), dp(14), dp(16), dp(14))
      background = GradientDrawable().apply { cornerRadius = dp(28).toFloat(); setColor(bg) }.also {
        if (bg == Color.WHITE) it.setStroke(dp(1), Color.parseColor("#22000000"))
      }
      setOnClickListener { onClick() }
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(10) }
    }

  private fun text(value: String, size: Float, color: Int, bold: Boolean = false) =
    TextView(this).apply {
      text = value; textSize = size; setTextColor(color)
      // Keeps the current typeface and only adds bold.
      if (bold) setTypeface(typeface, Typeface.BOLD)
    }

  private fun rounded(color: Int, radius: Float) =
    GradientDrawable().apply { setColor(color); cornerRadius = radius }

  /**
   * Whole numbers print with no decimals, for example 3.0 gives "3", and any other value is
   * rounded to one decimal, for example 2.75 gives "2.8".
   */
  private fun formatCredits(c: Double): String =
    if (c % 1.0 == 0.0) c.toLong().toString() else "%.1f".format(c)

  private fun toast(message: String) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

  /**
   * Converts dp to pixels and truncates the result; for example 20 at density 2.75 gives 55, and 3
   * at density 1.5 gives 4.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  /**
   * Holds the package name used both to detect and to launch the full app.
   */
  private companion object {
    /** The full Boba app — ships this keyboard too, so we point users at it. */
    const val MAIN_APP = "com.bobacharacters.app"
  }
}
