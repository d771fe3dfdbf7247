/*
 * Runs a bottom-sheet panel that sends a typed or dictated question to BobaApi on one background
 * thread and streams the reply into a chat bubble. It also offers Copy, Share and, when launched
 * from the keyboard, Insert for the latest answer. onCreate builds every view in code. When the
 * user is not signed in it stops after the header and a sign-in prompt, so the chat views stay
 * uninitialized, which toggleHistory and newChat check for. Background results always reach views
 * through posts to the main Handler. The companion keeps a weak reference to the live panel and
 * one pending Handoff, which the keyboard consumes with takeHandoff.
 */
package ng.boba.keyboard

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Bottom-sheet Ask panel: character chips, recent chats, streamed answers, dictation, and
 * Copy / Share / Insert for the latest answer. Insert leaves the answer as a hand-back
 * (takeHandoff) for the keyboard to pick up in the target app.
 */
class AskPanelActivity : Activity() {
    private lateinit var api: BobaApi
    /**
     * A single thread, so the character refresh, asks, history loads, chat loads and
     * transcriptions run one at a time in submission order. shutdownNow in onDestroy interrupts
     * the running task and drops any queued ones.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Every background callback posts here before touching a view or the Ask-mode fields.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read once in onCreate; every view built afterwards takes its colors from this theme.
     */
    private lateinit var t: KeyboardTheme

    // Ask-mode state. Every ask() resends conversationId, so setting it after the first
    // reply continues the same chat.
    private var characterId: String? = null
    /**
     * Null makes the next ask start a fresh chat. The onChat callback fills it only while it is
     * still null, and picking a different chip or tapping New clears it.
     */
    private var conversationId: String? = null
    /**
     * Insert, Copy and Share read this when tapped, not when the buttons were built. It is set by
     * a successful ask or by opening a saved chat, and each action ignores it while it is blank.
     */
    private var latestAnswer = ""
    /**
     * Blocks a second ask while one is streaming. Both the success and the failure path clear it.
     */
    private var busy = false
    /**
     * Decides whether the Insert button is added to the action row at all.
     */
    private var fromKeyboard = false

    // Package the hand-back is meant for, taken from the launch intent.
    private var targetPackage: String? = null

    /**
     * These lateinit views are assigned only on the signed-in path of onCreate. Reading one after
     * a signed-out launch throws, hence the isInitialized checks elsewhere.
     */
    private lateinit var chips: LinearLayout
    private lateinit var answers: LinearLayout
    private lateinit var historyList: LinearLayout
    private lateinit var answerScroll: ScrollView
    private lateinit var input: EditText
    private lateinit var askButton: TextView
    private lateinit var micButton: TextView
    /**
     * Shared by toggleMic, stopMic, micTick and onPause; isRecording decides whether a mic tap
     * starts or stops capture.
     */
    private val recorder = WavRecorder(60)
    /**
     * Re-posts itself every second and stops as soon as recording ends. For example, 75 seconds
     * after startedAt, s is 75 and the button reads "■ 1:15".
     */
    private val micTick = object : Runnable {
        override fun run() {
            if (!recorder.isRecording) return
            val s = (System.currentTimeMillis() - recorder.startedAt) / 1000
            micButton.text = "■ %d:%02d".format(s / 60, s % 60)
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Truncates toward zero. At density 2.75, dp(22) is 60.5, which becomes 60 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Fills the shape with a solid color and applies a corner radius given in dp.
     */
    private fun rounded(color: Int, rDp: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(rDp).toFloat()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = BobaApi(this)
        t = KeyboardSettings(this).getTheme()
        // Set before any view is built, so isOpen and closeIfOpen already see this panel while it
        // is loading.
        current = WeakReference(this)

        // "fromKeyboard" marks a launch from the keyboard, which enables Insert.
        fromKeyboard = intent?.getBooleanExtra(EXTRA_FROM_KEYBOARD, false) == true
        // Copied into every Handoff. Null lets any package take the hand-back.
        targetPackage = intent?.getStringExtra(EXTRA_TARGET_PACKAGE)
        // ADJUST_RESIZE shrinks the window when the soft keyboard shows, so the bottom sheet sits
        // above it. ALWAYS_VISIBLE asks for the keyboard when the panel opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
        // Transparent, so the only dimming comes from the root's translucent black fill.
        window.setBackgroundDrawableResource(android.R.color.transparent)

        val root = FrameLayout(this).apply {
            setBackgroundColor(0x66000000)
            setOnClickListener { finish() }   // tap outside the sheet dismisses
        }
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(t.bg)
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners, so only the two top corners are rounded.
                cornerRadii = floatArrayOf(
                    dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), dp(22).toFloat(), 0f, 0f, 0f, 0f)
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            isClickable = true   // swallow taps so sheet taps don't reach root's dismiss
        }
        // Gravity.BOTTOM pins the sheet to the bottom edge. The rest of the root stays tappable
        // and dismisses the panel.
        root.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        sheet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@AskPanelActivity).apply {
                text = "✨ Ask Boba"; setTextColor(t.text); textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(pill("🕘", t.modKey, t.text) { toggleHistory() }.apply { contentDescription = "Chat history" },
                LinearLayout.LayoutParams(dp(44), dp(36)).apply { rightMargin = dp(6) })
            addView(pill("New", t.modKey, t.text) { newChat() })
            addView(pill("✕", t.modKey, t.text) { finish() }.apply { contentDescription = "Close" },
                LinearLayout.LayoutParams(dp(40), dp(36)).apply { leftMargin = dp(6) })
        })

        // When signed out the panel stops here, so chips, answers, historyList, input and the
        // buttons are never created.
        if (!api.signedIn) {
            sheet.addView(TextView(this).apply {
                text = "Open Boba once to sign in, then you can ask from anywhere."
                setTextColor(t.muted); setPadding(0, dp(14), 0, dp(10))
            })
            sheet.addView(pill("Open Boba", t.accent, t.onAccent) {
                // If the launch intent comes back null, nothing starts but the panel still
                // finishes.
                packageManager.getLaunchIntentForPackage(packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(::startActivity)
                finish()
            })
            setContentView(root); return
        }

        chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, dp(4)) }
        sheet.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        })
        // Draws from the cached characters right away. The background refresh then posts a second
        // render, and a failed refresh is dropped silently, so the cached chips stay on screen.
        renderChips()
        // Refresh the character library behind the chips.
        io.execute { runCatching { api.characters() }.onSuccess { main.post { renderChips() } } }

        // Recent-chats drawer, toggled by the history button.
        historyList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // Caps the drawer at 300 dp using AT_MOST. A short list takes its own height, while a
        // longer one scrolls inside the cap.
        sheet.addView(object : ScrollView(this) {
            override fun onMeasure(w: Int, h: Int) {
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(dp(300), MeasureSpec.AT_MOST))
            }
        }.apply { addView(historyList) })

        // The growing conversation, newest at the bottom, capped so the question/composer
        // below never get pushed off-screen.
        answers = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Same measuring trick with a 280 dp cap. It stays hidden until the first ask or an opened
        // chat.
        answerScroll = object : ScrollView(this) {
            override fun onMeasure(w: Int, h: Int) {
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(dp(280), MeasureSpec.AT_MOST))
            }
        }.apply { addView(answers); visibility = View.GONE }
        sheet.addView(answerScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Quick actions for the latest answer. Insert only exists when we came from the
        // keyboard - when Ask was opened from the Boba app there is no field to insert into.
        sheet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(6), 0, 0)
            visibility = View.GONE
            // ask, openChat and newChat find this row by the "actions" tag. Renaming the tag means
            // changing all four places.
            tag = "actions"
            // Passes latestAnswer as it stands at tap time. handBack ignores a blank answer, so
            // the panel stays open.
            if (fromKeyboard) addView(pill("Insert", t.accent, t.onAccent) { handBack(latestAnswer) },
                wrap().apply { rightMargin = dp(6) })
            addView(pill("Copy", t.key, t.text) { copy(latestAnswer) })
            addView(pill("Share", t.key, t.text) { share(latestAnswer) },
                wrap().apply { leftMargin = dp(6) })
        })

        sheet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, 0)
            input = EditText(this@AskPanelActivity).apply {
                hint = "Ask anything…"; setHintTextColor(t.muted); setTextColor(t.text)
                background = rounded(t.modKey, 18); setPadding(dp(14), dp(10), dp(14), dp(10))
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                maxLines = 5; imeOptions = EditorInfo.IME_ACTION_SEND
            }
            addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Kept in a field because toggleMic, stopMic, micTick and onPause restyle or relabel
            // it.
            micButton = pill("🎙", t.key, t.text) { toggleMic() }.apply { contentDescription = "Talk instead of typing" }
            addView(micButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply { leftMargin = dp(8) })
            // Kept in a field so ask can dim it to half opacity while a reply is in flight.
            askButton = pill("Ask ✨", t.accent, t.onAccent) { ask() }
            addView(askButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply { leftMargin = dp(8) })
        })

        // Arrived from another app's "Ask Boba" text action: start the question pre-filled.
        (intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim()
            ?: intent?.getStringExtra(Intent.EXTRA_TEXT)?.trim())
            ?.takeIf { it.isNotEmpty() }?.let {
                // PROCESS_TEXT wins over EXTRA_TEXT. Both are trimmed, blank text is ignored, and
                // only the first 2000 characters are kept.
                input.setText(it.take(2000))
                // Puts the cursor after the prefilled text.
                input.setSelection(input.text.length)
            }

        setContentView(root)
        // Character to open with, if the launch intent names one.
        intent?.getStringExtra(EXTRA_CHARACTER_ID)?.let {
            // Set before openChat runs, because openChat replaces characterId with the chat's own
            // and this value is the one passed in.
            characterId = it
            renderChips()
        }
        // A chat to open as a transcript instead of a blank question.
        intent?.getStringExtra(EXTRA_CONVERSATION_ID)?.let {
            openChat(KbChat(it, "", "", characterId))
        }
        input.requestFocus()
        // Posted so the request runs after the field is attached to the window. Earlier it might
        // not bring up the keyboard.
        input.post {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun wrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Every button and chip in the panel is a TextView drawn with a rounded background.
     */
    private fun pill(label: String, bg: Int, fg: Int, onClick: () -> Unit) = TextView(this).apply {
        text = label; setTextColor(fg); textSize = 14f; gravity = Gravity.CENTER
        background = rounded(bg, 18); setPadding(dp(14), dp(8), dp(14), dp(8))
        setOnClickListener { onClick() }
    }

    /**
     * Rebuilds every chip from scratch: the null entry for the default persona, then at most 20
     * cached characters, so 21 at most. A chip counts as selected when its id equals characterId,
     * so the null chip is selected while characterId is null. If characterId names a character
     * missing from the cache, no chip is highlighted.
     */
    private fun renderChips() {
        chips.removeAllViews()
        val all = listOf<KbCharacter?>(null) + api.cachedCharacters().take(20)
        for (c in all) {
            val selected = c?.id == characterId
            val label = if (c == null) "🧋 Boba" else "${c.emoji} ${c.name}"
            chips.addView(
                pill(label, if (selected) c?.color ?: t.accent else t.modKey,
                    if (selected) Color.WHITE else t.text) {
                    // Choosing a different persona clears conversationId, so the next ask starts a
                    // new chat. Tapping the chip that is already selected only redraws.
                    if (characterId != c?.id) { characterId = c?.id; conversationId = null }
                    renderChips()
                },
                wrap().apply { rightMargin = dp(6) }
            )
        }
    }

    /**
     * Appends the bubble to answers as soon as it is created and returns it, so callers can later
     * change its text or remove it. The user's bubbles sit on the right, with a 40 dp left margin,
     * and answers sit on the left.
     */
    private fun bubble(text: String, mine: Boolean) = TextView(this).apply {
        this.text = text
        setTextColor(if (mine) t.onAccent else t.text); textSize = 15f
        setTextIsSelectable(!mine)   // echoed questions stay as plain bubbles
        background = rounded(if (mine) t.accent else t.key, 16)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        answers.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = if (mine) Gravity.END else Gravity.START
            bottomMargin = dp(6)
            if (mine) leftMargin = dp(40) else rightMargin = dp(40)
        })
    }

    /**
     * The flow: echo the question, add a "…" placeholder, and stream deltas into that placeholder.
     * The final result then replaces the placeholder text and shows the action row. On failure the
     * placeholder is removed and the question goes back into the field.
     */
    private fun ask() {
        val q = input.text.toString().trim()
        // An empty field or a reply in flight returns silently. The field is only cleared once an
        // ask actually goes out.
        if (q.isEmpty() || busy) return
        busy = true
        askButton.alpha = 0.5f
        input.setText("")
        answerScroll.visibility = View.VISIBLE
        bubble(q, mine = true)
        val reply = bubble("…", mine = false)   // grows as tokens stream in
        scrollDown()
        // Read and appended only inside main-thread posts, so the io thread never touches it.
        val sb = StringBuilder()

        io.execute {
            runCatching {
                // characterId and conversationId are read here on the io thread when the call
                // begins. onChat keeps a conversationId that is already set, so a continued chat
                // keeps its id. The delta posts and the final success post all come from the same
                // io thread and run in order on the main looper, so the full text lands after the
                // last delta.
                api.ask(q, characterId, conversationId, onChat = { c ->
                    main.post { if (conversationId == null) conversationId = c.id }
                }, onDelta = { d ->
                    main.post { sb.append(d); reply.text = sb; scrollDown() }
                })
            }.onSuccess { full ->
                main.post {
                    busy = false; askButton.alpha = 1f
                    latestAnswer = full
                    // The final text is the value api.ask returns, not the deltas gathered in sb.
                    reply.text = full
                    window.decorView.findViewWithTag<View>("actions")?.visibility = View.VISIBLE
                    scrollDown()
                }
            }.onFailure { e ->
                main.post { busy = false; askButton.alpha = 1f
                // Only the placeholder is removed. The user's question bubble stays in the
                // transcript.
                answers.removeView(reply)   // drop the placeholder
                // Puts the question back, with the cursor at the end, so one tap retries it.
                input.setText(q); input.setSelection(q.length)   // restore so you can retry
                toast(e.message ?: "Couldn't get an answer. Try again.")
                scrollDown() }
            }
        }
    }

    // Leaves the text (if any) for the keyboard to pick up via takeHandoff, then closes.
    // A blank answer is ignored and the panel stays open.
    private fun handBack(insert: String?, askInKeyboard: Boolean = false) {
        // A null insert still creates a hand-back, for example one that only sets askInKeyboard.
        // Only a non-null blank string is rejected.
        if (insert != null && insert.isBlank()) return
        // Replaces any earlier pending hand-back; only one is held at a time.
        handoff = Handoff(targetPackage, insert, askInKeyboard)
        finish()
    }

    // ── Recent chats ────────────────────────────────────────────────────────────────
    private fun toggleHistory() {
        if (!::historyList.isInitialized) return   // signed out: the panel has no chat views
        // A second tap only hides the drawer. Each time it opens, the list is fetched again.
        if (historyList.visibility == View.VISIBLE) { historyList.visibility = View.GONE; return }
        historyList.visibility = View.VISIBLE
        historyList.removeAllViews()
        historyList.addView(TextView(this).apply {
            text = "Loading your chats…"; setTextColor(t.muted); setPadding(dp(4), dp(8), dp(4), dp(8))
        })
        io.execute {
            // Fetches up to 30 chats. The "Loading" row stays until the success or failure post
            // replaces it.
            runCatching { api.askChats(limit = 30) }.onSuccess { found ->
                main.post {
                    historyList.removeAllViews()
                    // With an empty result only this message is shown, because the loop below then
                    // adds no rows.
                    if (found.isEmpty()) {
                        historyList.addView(TextView(this).apply {
                            text = "No chats yet - ask your first question below."
                            setTextColor(t.muted); setPadding(dp(4), dp(8), dp(4), dp(8))
                        })
                    }
                    // Emojis come from the cached characters. A chat whose character is missing
                    // from the cache shows 🧋.
                    val chars = api.cachedCharacters().associateBy { it.id }
                    for (c in found) {
                        val ch = c.characterId?.let { chars[it] }
                        historyList.addView(LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            // The chat currently open is drawn on t.modKey, the others on t.key.
                            background = rounded(if (c.id == conversationId) t.modKey else t.key, 14)
                            setPadding(dp(12), dp(8), dp(12), dp(8))
                            addView(TextView(this@AskPanelActivity).apply {
                                text = "${ch?.emoji ?: "🧋"} ${c.title}"; setTextColor(t.text)
                                setTypeface(typeface, Typeface.BOLD); maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                            if (c.preview.isNotBlank()) addView(TextView(this@AskPanelActivity).apply {
                                text = c.preview; setTextColor(t.muted); maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                            setOnClickListener { openChat(c) }
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .apply { bottomMargin = dp(6) })
                    }
                }
            }.onFailure { main.post { historyList.removeAllViews(); historyList.addView(TextView(this).apply {
                text = "Couldn't load your chats."; setTextColor(t.muted); setPadding(dp(4), dp(8), dp(4), dp(8))
            }) } }
        }
    }

    /** Open a saved chat as a transcript: load the history and continue the SAME thread
     *  (conversationId set → the next ask() appends to it). */
    private fun openChat(c: KbChat) {
        // Sets both ids before the load, so an ask sent while the transcript is loading, or after
        // the load fails, still continues this chat.
        historyList.visibility = View.GONE
        conversationId = c.id
        characterId = c.characterId
        renderChips()
        answers.removeAllViews()
        answerScroll.visibility = View.VISIBLE
        val loading = bubble("Loading…", mine = false)
        io.execute {
            // The result is captured on the io thread and only handled after posting to the main
            // thread.
            val msgs = runCatching { api.messages(c.id, limit = 40) }
            main.post {
                answers.removeView(loading)
                msgs.onSuccess { list ->
                    list.forEach { bubble(it.text, mine = it.role == "user") }
                    // Takes the text of the last non-user message, or "" when there is none. The
                    // action row is shown only when that text is non-blank.
                    latestAnswer = list.lastOrNull { it.role != "user" }?.text.orEmpty()
                    window.decorView.findViewWithTag<View>("actions")
                        ?.visibility = if (latestAnswer.isNotBlank()) View.VISIBLE else View.GONE
                }.onFailure { toast("Couldn't open that chat.") }
                scrollDown()
            }
        }
    }

    /**
     * Keeps characterId, so a new chat stays with the persona that is currently selected.
     */
    private fun newChat() {
        conversationId = null
        latestAnswer = ""
        // Signed out, the panel has no chat views.
        if (::historyList.isInitialized) historyList.visibility = View.GONE
        if (::answers.isInitialized) {
            answers.removeAllViews()
            answerScroll.visibility = View.GONE
            window.decorView.findViewWithTag<View>("actions")?.visibility = View.GONE
        }
    }

    // Post so the scroll lands after the new child has been measured.
    private fun scrollDown() = answerScroll.post { answerScroll.fullScroll(View.FOCUS_DOWN) }

    private fun copy(text: String) {
        // Blank text returns silently, with no toast.
        if (text.isBlank()) return
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("Boba", text))
        toast("Copied - paste it anywhere")
    }

    private fun share(text: String) {
        if (text.isBlank()) return
        // Opens a chooser titled "Share answer" with the text as plain-text EXTRA_TEXT.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share answer"
            )
        )
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // Dictation from inside the panel: record, then transcribe into the question field.
    private fun toggleMic() {
        // A tap during recording stops it and transcribes the audio.
        if (recorder.isRecording) { stopMic(); return }
        if (!WavRecorder.hasPermission(this)) {
            // Code 7 is matched in onRequestPermissionsResult, which calls toggleMic again when
            // permission is granted, so the user does not need to tap twice.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7); return
        }
        // The cap callback posts to the main thread and rechecks isRecording, so stopMic is not
        // run twice if the user stopped recording in between.
        val started = recorder.start(onMaxDuration = {
            // Hit the hard cap: stop for them and transcribe what was captured.
            main.post { if (recorder.isRecording) stopMic() }
        })
        if (!started) { toast("Couldn't use the microphone."); return }
        micButton.background = rounded(0xFFE53935.toInt(), 18)
        micButton.setTextColor(Color.WHITE)
        input.hint = "Listening… speak, then tap ■"
        // A zero delay runs the first tick right away, so the timer shows "■ 0:00" at once.
        main.postDelayed(micTick, 0)
    }

    private fun stopMic() {
        // Removed first so a pending tick cannot overwrite the labels set below.
        main.removeCallbacks(micTick)
        val wav = recorder.stop()
        micButton.background = rounded(t.key, 18)
        micButton.setTextColor(t.text)
        input.hint = "Ask anything…"
        // A null WAV from stop() means nothing usable was captured, so there is nothing to
        // transcribe.
        if (wav == null) { micButton.text = "🎙"; toast("Didn't catch that - hold on a bit longer."); return }
        // The button is disabled until the transcription post comes back, so a second recording
        // cannot start meanwhile.
        micButton.text = "…"; micButton.isEnabled = false
        io.execute {
            val heard = runCatching { api.transcribe(wav) }
            main.post {
                micButton.text = "🎙"; micButton.isEnabled = true
                // Only the text component of the transcription result is used.
                heard.onSuccess { (text, _) ->
                    if (text.isBlank()) toast("Didn't catch any words. Try again.")
                    else {
                        val cur = input.text.toString()
                        // A space is added only when needed. "Hello" plus "world" gives "Hello
                        // world"; "Hello " plus "world" adds no extra space; an empty field gets
                        // no leading space.
                        input.append((if (cur.isBlank() || cur.endsWith(" ")) "" else " ") + text)
                        input.setSelection(input.text.length)
                    }
                }.onFailure { toast(it.message ?: "Couldn't turn that into text.") }
            }
        }
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, perms, grants)
        // An empty grants array, as when the request is dismissed, does not equal
        // PERMISSION_GRANTED, so it is handled as a denial.
        if (code == 7 && grants.firstOrNull() == PackageManager.PERMISSION_GRANTED) toggleMic()
        else if (code == 7) toast("Boba needs the microphone to turn speech into text.")
    }

    override fun onPause() {
        if (recorder.isRecording) {   // backgrounded mid-recording: capture is no longer wanted
            main.removeCallbacks(micTick)
            // Cancelling drops the capture without transcribing it.
            recorder.cancel()
            micButton.text = "🎙"
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared only if it still points at this instance, so a newer panel's reference is not
        // erased.
        if (current?.get() === this) current = null
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys that onCreate reads, together with the standard PROCESS_TEXT and
         * EXTRA_TEXT extras.
         */
        const val EXTRA_FROM_KEYBOARD = "fromKeyboard"
        const val EXTRA_TARGET_PACKAGE = "targetPackage"
        const val EXTRA_CHARACTER_ID = "characterId"
        const val EXTRA_CONVERSATION_ID = "conversationId"

        /**
         * A weak reference, so a destroyed panel is not kept alive just for isOpen and
         * closeIfOpen.
         */
        private var current: WeakReference<AskPanelActivity>? = null

        /** True while a panel is showing and not finishing. */
        val isOpen: Boolean get() = current?.get()?.isFinishing == false

        /** Finishes the open panel, if any. */
        fun closeIfOpen() { current?.get()?.takeIf { !it.isFinishing }?.finish() }

        /**
         * at is the creation time in milliseconds, which takeHandoff uses to expire the hand-back.
         */
        class Handoff(
            val pkg: String?,          // null = any package may take it
            val insert: String?,
            val askInKeyboard: Boolean,
            val at: Long = System.currentTimeMillis()
        )

        @Volatile private var handoff: Handoff? = null

        /** Returns the pending hand-back for pkg and clears it. It expires after two
         *  minutes; one meant for another package is left in place. */
        fun takeHandoff(pkg: String?): Handoff? {
            val h = handoff ?: return null
            // The expiry window is 2 × 60,000 = 120,000 ms. A hand-back taken 90 s after creation
            // is still returned, while at 130 s it is cleared and null is returned.
            if (System.currentTimeMillis() - h.at > 2 * 60_000) { handoff = null; return null }
            // A null pkg in the Handoff matches any caller. A mismatch returns null and leaves the
            // hand-back in place for its own package.
            if (h.pkg != null && h.pkg != pkg) return null
            handoff = null
            return h
        }
    }
}
