package ng.boba.keyboard

import android.content.Context
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Minimal HTTP client for the subset of the Boba API the keyboard needs. */
class BobaApi(private val context: Context) {

  companion object {
    const val PREFS = "boba_keyboard"
    const val KEY_TOKEN = "token"
    const val KEY_BASE_URL = "baseUrl"
    const val KEY_CHARACTERS = "charactersJson"
  }

  private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  val baseUrl: String? get() = prefs.getString(KEY_BASE_URL, null)
  private val token: String? get() = prefs.getString(KEY_TOKEN, null)
  val signedIn: Boolean get() = !baseUrl.isNullOrEmpty() && !token.isNullOrEmpty()

  /** The character library, read from the last successful fetch. Returns empty -- rather than
   *  fetching -- when there is no cache; [characters] fills it. */
  fun cachedCharacters(): List<KbCharacter> =
    prefs.getString(KEY_CHARACTERS, null)?.let { raw ->
      runCatching { parseCharacters(JSONObject(raw)) }.getOrNull()
    } ?: emptyList()

  /** Hits the network, refreshes the cache, and returns the library. Call off the main thread. */
  fun characters(): List<KbCharacter> {
    val json = request("GET", "/v1/characters", null)
    prefs.edit().putString(KEY_CHARACTERS, json.toString()).apply()
    return parseCharacters(json)
  }

  /** Public community characters matching [query] (its first 60 characters). Call off the
   *  main thread. */
  fun searchCommunity(query: String): List<KbCharacter> {
    val q = URLEncoder.encode(query.take(60), "UTF-8")
    return parseCharacters(request("GET", "/v1/community/characters?q=$q&limit=20", null))
  }

  /** The signed-in user's ready cloned voices as pairs for the voice picker, the second
   *  being the voice name. Call off the main thread. */
  fun myVoices(): List<Pair<String, String>> =
    request("GET", "/v1/voices", null).getJSONArray("mine").let { arr ->
      (0 until arr.length())
        .map { arr.getJSONObject(it) }
        .filter { it.optString("status") == "ready" }
        .map { it.getString("") to it.getString("name") }
    }

  /** Serializes one character in the /v1/characters response shape, so the same parser
   *  reads it back through [characterFromJson]. */
  fun characterToJson(c: KbCharacter): String =
    JSONObject().put(
      "characters",
      JSONArray().put(
        JSONObject()
          .put("", c.id)
          .put("name", c.name)
          .put("", c.emoji)
          .put("colors", JSONArray().put(String.format("", 0xFFFFFF and c.color)))
          .put("avatarUrl", c.avatarUrl ?: JSONObject.NULL)
          .put("tagline", c.tagline)
          .put("official", c.official)
          .put("saves", c.saves)
          .put("lang", c.lang)
          .put("description", c.description)
          .put("saved", c.saved),
      ),
    ).toString()

  fun characterFromJson(json: String): KbCharacter? =
    runCatching { parseCharacters(JSONObject(json)).firstOrNull() }.getOrNull()

  /** Characters browsed live off the public index, most popular first. Call off the main
   *  thread. */
  fun topCommunity(limit: Int = 60): List<KbCharacter> =
    parseCharacters(
      request("GET", "/v1/community/characters?sort=popular&limit=$limit", null),
    )

  private fun parseCharacters(json: JSONObject): List<KbCharacter> {
    val arr = json.getJSONArray("characters")
    return (0 until arr.length()).map {
      val o = arr.getJSONObject(it)
      val colors = o.optJSONArray("colors")
      val c = runCatching { Color.parseColor(colors?.getString(0)) }.getOrDefault(0xFFF97316.toInt())
      KbCharacter(
        id = o.getString(""),
        name = o.getString("name"),
        emoji = o.optString("", ""),
        color = c,
        avatarUrl = if (o.isNull("avatarUrl")) null else o.optString("avatarUrl").takeIf { s -> s.isNotBlank() },
        tagline = o.optString("tagline", ""),
        official = o.optBoolean("official", false),
        saves = o.optInt("saves", 0),
        lang = o.optString("lang", "pcm"),
        description = o.optString("description", ""),
        saved = o.optBoolean("saved", false),
      )
    }
  }

  /** Request a character saying [text], then download the audio into [dir]. Blocking --
   *  call it off the main thread. When the API queues generation it returns
   *  {status:'pending', jobId}; [onWaiting] then fires with the text and the job is polled
   *  until the audio is done. */
  fun phrase(
    characterId: String,
    text: String,
    styled: Boolean,
    dir: File,
    // Optional; sent only when not blank.
    translateTo: String? = null,
    // Optional voice to speak with; sent only when not blank.
    voiceId: String? = null,
    // Regenerate: asks the server for a fresh take.
    retake: Boolean = false,
    // Fires once with the phrase text if the note is queued rather than ready.
    onWaiting: (String) -> Unit = {},
  ): PhraseAudio {
    val body = JSONObject()
      .put("characterId", characterId)
      .put("text", text)
      .put("styled", styled)
      .put("format", "opus")
    if (!translateTo.isNullOrBlank()) body.put("translateTo", translateTo)
    if (!voiceId.isNullOrBlank()) body.put("voiceId", voiceId)
    if (retake) body.put("retake", true)
    var res = request("POST", "/v1/phrases", body)
    val finalText = res.getString("text")
    if (res.optString("status") == "pending") {
      onWaiting(finalText)
      val jobId = res.getString("jobId")
      res = waitForAudio(jobId)
    }

    val audioUrl = res.getString("url")
    val mime = res.optString("mime", "audio/ogg")
    dir.mkdirs()
    // Keep only the ten most recent files.
    dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(10)?.forEach { it.delete() }
    val ext = if (mime.contains("ogg")) "ogg" else audioUrl.substringAfterLast('.', "")
    val out = File(dir, "boba_${System.currentTimeMillis()}.$ext")
    download(audioUrl, out)

    return PhraseAudio(
      text = finalText,
      file = out,
      mime = mime,
      balance = res.getDouble("balance"),
    )
  }

  /** Polls a queued audio job until it is done, for up to 16 minutes. */
  private fun waitForAudio(jobId: String): JSONObject {
    val deadline = System.currentTimeMillis() + 960_000L
    while (System.currentTimeMillis() < deadline) {
      if (Thread.currentThread().isInterrupted) throw BobaApiException("cancelled", "Cancelled.")
      val res = request("GET", "/v1/audio-jobs/$jobId", null)
      if (res.optString("status") == "done") return res
    }
    throw BobaApiException("voice_timeout", "The voice note is taking too long. Try again in a minute.")
  }

  /** Mint a device account against [baseUrl] and stash its token. Returns the token. */
  fun createDeviceAccount(baseUrl: String): String {
    prefs.edit().putString(KEY_BASE_URL, baseUrl).apply()
    val res = request("POST", "/v1/auth/device", JSONObject())
    val token = res.getString("token")
    prefs.edit().putString(KEY_TOKEN, token).apply()
    return token
  }

  fun me(): JSONObject = request("GET", "", null).getJSONObject("user")

  /** Email + one-time-code sign-in. Start asks the server to send a code; verify adopts the
   *  returned token and returns the user JSON. Both run off the main thread. */
  fun startEmailSignIn(email: String) {
    request("POST", "/v1/auth/email/start", JSONObject().put("email", email))
  }

  fun verifyEmailCode(email: String, code: String): JSONObject =
    applySignIn(
      request(
        "POST",
        "/v1/auth/email/verify",
        JSONObject().put("email", email).put("code", code),
      ),
    )

  /** Google sign-in: hands the Google ID token to the server, which verifies it; we adopt
   *  the session. */
  fun signInWithGoogle(idToken: String): JSONObject =
    applySignIn(request("POST", "/v1/auth/google", JSONObject().put("idToken", idToken)))

  /** Adopt a sign-in response's session and hand back its user JSON. */
  private fun applySignIn(res: JSONObject): JSONObject {
    val token = res.optString("token", "")
    if (token.isNotEmpty() && token != "null") {
      prefs.edit().putString(KEY_TOKEN, token).apply()
    }
    return res.getJSONObject("user")
  }

  /** Ask the app with conversation threading, read the SSE text deltas, and hand each to
   *  [onDelta] as it lands. Returns the full reply; throws BobaApiException on an error
   *  frame. Blocking -- call it off the main thread. */
  fun ask(
    question: String,
    characterId: String?,
    conversationId: String? = null,
    onChat: (KbChat) -> Unit = {},
    onDelta: (String) -> Unit,
  ): String {
    val conn = open("POST", "")
    conn.setRequestProperty("Accept", "text/event-stream")
    conn.readTimeout = 90_000
    val body = JSONObject().put("question", question)
    if (characterId != null) body.put("characterId", characterId)
    if (conversationId != null) body.put("conversationId", conversationId)
    conn.outputStream.use { it.write(body.toString().toByteArray()) }
    if (conn.responseCode != 200) throw errorFrom(conn)
    // SSE frames: "data: {json}" lines; the done frame carries the full reply.
    var reply = StringBuilder()
    conn.inputStream.bufferedReader().use { reader ->
      var line = reader.readLine()
      while (line != null) {
        if (line.startsWith("data:")) {
          val frame = JSONObject(line.substring(5).trim())
          when (frame.optString("type")) {
            "text" -> { val d = frame.getString("delta"); reply.append(d); onDelta(d) }
            "done" -> reply = StringBuilder(frame.optString("text", reply.toString()))
            // The server created or continued a conversation: hand it to [onChat].
            "conversation" -> frame.optJSONObject("conversation")?.let { c ->
              onChat(KbChat(c.getString(""), c.optString("title").ifBlank { "Chat" },
                "", if (c.isNull("characterId")) null else c.optString("characterId")))
            }
            "error" -> throw BobaApiException(
              frame.optString("code"),
              frame.optString("message", "Something went wrong."),
            )
          }
        }
        line = reader.readLine()
      }
    }
    return reply.toString().trim()
  }

  /** A conversation's recent messages. Call off the main thread. */
  fun messages(conversationId: String, limit: Int = 40): List<KbMessage> {
    val msgs = request("GET", "/v1/conversations/$conversationId/messages?limit=$limit", null)
      .getJSONArray("messages")
    return (0 until msgs.length()).map { i ->
      val m = msgs.getJSONObject(i)
      KbMessage(m.optString("role"), m.optString("text"))
    }
  }

  /** Tap to Talk: POST the captured mic audio as WAV for speech-to-text. Returns the
   *  recognized text plus the server's reported balance. Throws BobaApiException on an
   *  error response. Blocking -- call off the main thread. */
  fun transcribe(wav: ByteArray, lang: String = "pcm"): Pair<String, Double> {
    val boundary = "----boba" + System.nanoTime()
    val conn = open("POST", "")
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    conn.readTimeout = 60_000
    conn.outputStream.use { out ->
      fun write(s: String) = out.write(s.toByteArray())
      write("--$boundary\r\nContent-Disposition: form-data; name=\"lang\"\r\n\r\n$lang\r\n")
      write("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
      out.write(wav)
      write("\r\n--$boundary--\r\n")
    }
    try {
      if (conn.responseCode !in 200..299) throw errorFrom(conn)
      val json = conn.inputStream.bufferedReader().use { it.readText() }
      val res = JSONObject(json)
      return res.optString("text").trim() to res.optDouble("balance")
    } finally {
      conn.disconnect()
    }
  }

  /** Report the character's latest reply in [conversationId] for moderation review. Call
   *  off the main thread. */
  fun reportLatestReply(conversationId: String, reason: String) {
    request(
      "POST",
      "/v1/conversations/$conversationId/messages/latest/report",
      JSONObject().put("reason", reason),
    )
  }

  /** The user's recent Ask conversations for the ask chat strip's drawer. Call off the
   *  main thread. */
  fun askChats(limit: Int = 15): List<KbChat> {
    val arr = request("GET", "/v1/conversations?kind=ask&limit=$limit", null)
      .getJSONArray("conversations")
    return (0 until arr.length()).map {
      val c = arr.getJSONObject(it)
      KbChat(
        c.getString(""),
        c.optString("title").ifBlank { "Chat" },
        c.optString("preview"),
        if (c.isNull("characterId")) null else c.optString("characterId"),
      )
    }
  }

  /** Download (and disk-cache) a character avatar for the grid tiles. Null on any
   *  failure. Call off the main thread. */
  fun avatarFile(url: String): File? {
    // Allow-listed filename only, so a malformed or hostile URL can't steer the write path.
    val name = url.substringAfterLast('/').takeIf { it.matches(Regex("^[a-f0-9]{40}\\.(png|jpg|webp|gif)$")) }
      ?: return null
    val dir = File(context.cacheDir, "avatars").apply { mkdirs() }
    val out = File(dir, name)
    if (out.length() > 0L) return out
    return runCatching {
      val tmp = File(dir, "$name.tmp")
      download(url, tmp)
      tmp.renameTo(out)
      out
    }.getOrNull()
  }

  private fun download(url: String, to: File) {
    val conn = (URL(absolute(url)).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15_000
      readTimeout = 60_000
    }
    try {
      if (conn.responseCode != 200) {
        throw BobaApiException("download_failed", "Could not download the voice note.")
      }
      conn.inputStream.use { input -> FileOutputStream(to).use { input.copyTo(it) } }
    } finally {
      conn.disconnect()
    }
  }

  private fun request(method: String, path: String, body: JSONObject?): JSONObject {
    val conn = open(method, path)
    try {
      if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
      if (conn.responseCode !in 200..299) throw errorFrom(conn)
      val text = conn.inputStream.bufferedReader().use { it.readText() }
      return JSONObject(text)
    } finally {
      conn.disconnect()
    }
  }

  private fun open(method: String, path: String): HttpURLConnection {
    val base = baseUrl ?: throw BobaApiException("signed_out", "Open the Boba app once to sign in.")
    return (URL(base.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 15_000
      readTimeout = 120_000
      setRequestProperty("Content-Type", "application/json")
      token?.let { setRequestProperty("Authorization", "Bearer $it") }
      setRequestProperty("X-Boba-Client", "keyboard")
      if (method == "POST") doOutput = true
    }
  }

  private fun errorFrom(conn: HttpURLConnection): BobaApiException {
    val text = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
    val err = runCatching { JSONObject(text ?: "").getJSONObject("error") }.getOrNull()
    return BobaApiException(
      err?.optString("code") ?: "http_${conn.responseCode}",
      err?.optString("message") ?: "Something went wrong (HTTP ${conn.responseCode}).",
    )
  }

  private fun absolute(url: String): String =
    if (url.startsWith("http")) url else baseUrl!!.trimEnd(*charArrayOf()) + url
}
