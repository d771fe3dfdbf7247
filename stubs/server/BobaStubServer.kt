/*
 * Stand-in for the Boba backend, which isn't here: it answers exactly the calls BobaApi makes
 * (see the README), on the loopback address. It keeps accounts and bearer tokens, credits that
 * voice notes, answers and transcriptions spend, conversations and their messages, the character
 * catalogue, voices, queued audio jobs and the files it hands out. Chat answers, speech and
 * transcription are plain stand-ins computed from the request.
 * Run alone: mvn -B -q compile exec:java -Dexec.mainClass=stubs.BobaStubServer -Dexec.classpathScope=test -Dexec.args=8080
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class BobaStubServer private constructor(private val http: HttpServer) {
  class ApiError(val status: Int, val code: String, message: String) : Exception(message)

  class Conversation(val id: String, val title: String, val characterId: String?) {
    val messages = ArrayList<Pair<String, String>>()
    var reported = false
    var updated = System.nanoTime()
  }

  class Account(val id: String) {
    var email: String? = null
    var credits = GUEST_CREDITS
    val conversations = ArrayList<Conversation>()
    val voices = listOf(JSONObject().put("", "v-$id-1").put("name", "My voice").put("status", "ready"),
      JSONObject().put("", "v-$id-2").put("name", "New voice").put("status", "processing"))
  }

  class Job(val url: String, val balance: Double) { var polls = 0 }

  private val accounts = ConcurrentHashMap<String, Account>()   // by token
  /** The sign-in codes "mailed" to each address; the last one is the one that counts. */
  val codes = ConcurrentHashMap<String, String>()
  private val jobs = ConcurrentHashMap<String, Job>()
  private val files = ConcurrentHashMap<String, ByteArray>()
  val port: Int get() = http.address.port
  val baseUrl: String get() = "http://127.0.0.1:$port"

  /** The catalogue: official characters make up every library; the rest are community ones. */
  val characters: List<JSONObject> = listOf(
    character("boba", "Boba", "#F97316", "Your cheerful tea-shop friend", true, 950),
    character("mama", "Mama Put", "#8B5A3C", "Food advice with love", true, 720),
    character("oga", "Oga Tech", "#4F9A55", "Fixes your phone wahala", false, 410),
    character("gist", "Gist Queen", "#FF4F86", "All the gist, none of the stress", false, 1200),
    character("coach", "Coach Ade", "#6EC6FF", "Football talk and pep talks", false, 80),
  )

  private fun character(id: String, name: String, color: String, tagline: String, official: Boolean, saves: Int): JSONObject {
    val avatar = sha1(id) + ".png"
    val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { this.color = Color.decode(color); fillRect(0, 0, 32, 32); dispose() }
    files["avatars/$avatar"] = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    return JSONObject().put("", id).put("name", name).put("colors", JSONArray().put(color))
      .put("avatarUrl", "/files/avatars/$avatar").put("tagline", tagline).put("official", official)
      .put("saves", saves).put("lang", "pcm").put("description", "$name: $tagline.").put("saved", official)
  }

  private fun handle(ex: HttpExchange) {
    try {
      val path = ex.requestURI.path.ifEmpty { "/" }
      val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
      val body = ex.requestBody.readBytes()
      val json = { if (body.isEmpty()) JSONObject() else JSONObject(String(body)) }
      val parts = path.trim('/').split("/")
      when {
        ex.requestMethod == "GET" && path.startsWith("/files/") ->
          send(ex, 200, files[path.removePrefix("/files/")] ?: throw ApiError(404, "not_found", "No such file."), "application/octet-stream")
        ex.requestMethod == "POST" && path == "/v1/auth/device" -> {
          val token = newToken(); accounts[token] = Account(UUID.randomUUID().toString())
          ok(ex, JSONObject().put("token", token))
        }
        ex.requestMethod == "POST" && path == "/v1/auth/email/start" -> {
          val email = json().optString("email").trim().lowercase()
          if ("@" !in email) throw ApiError(400, "bad_email", "Enter a valid email address.")
          val code = (100000 + (Math.random() * 900000).toInt()).toString()
          codes[email] = code
          println("[stub server] sign-in code for $email: $code")
          ok(ex, JSONObject())
        }
        ex.requestMethod == "POST" && path == "/v1/auth/email/verify" -> {
          val j = json(); val email = j.optString("email").trim().lowercase()
          if (codes[email] == null || codes[email] != j.optString("code")) throw ApiError(400, "bad_code", "That code isn't right.")
          codes.remove(email)
          signIn(ex, email)
        }
        ex.requestMethod == "POST" && path == "/v1/auth/google" -> {
          val idToken = json().optString("idToken")
          if (!idToken.startsWith(GOOGLE_PREFIX)) throw ApiError(401, "bad_token", "Google sign-in failed.")
          signIn(ex, idToken.removePrefix(GOOGLE_PREFIX))
        }
        ex.requestMethod == "GET" && path == "/" -> ok(ex, JSONObject().put("user", userJson(account(ex))))
        ex.requestMethod == "POST" && path == "/" ->
          if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/form-data")) transcribe(ex, body)
          else ask(ex, json())
        ex.requestMethod == "GET" && path == "/v1/characters" -> {
          account(ex)
          ok(ex, list(characters.filter { it.getBoolean("official") }))
        }
        ex.requestMethod == "GET" && path == "/v1/community/characters" -> {
          account(ex)
          val limit = query["limit"]?.toIntOrNull() ?: 20
          val q = query["q"]?.lowercase()
          val found = if (query["sort"] == "popular") characters.sortedByDescending { it.getInt("saves") }
            else characters.filter { q == null || q in it.getString("name").lowercase() || q in it.getString("tagline").lowercase() }
          ok(ex, list(found.take(limit)))
        }
        ex.requestMethod == "GET" && path == "/v1/voices" -> ok(ex, JSONObject().put("mine", JSONArray(account(ex).voices)))
        ex.requestMethod == "POST" && path == "/v1/phrases" -> phrase(ex, json())
        ex.requestMethod == "GET" && parts.size == 3 && path.startsWith("/v1/audio-jobs/") -> {
          account(ex)
          val job = jobs[parts[2]] ?: throw ApiError(404, "not_found", "No such job.")
          // A job is done from its second poll on.
          ok(ex, if (++job.polls < 2) JSONObject().put("status", "pending")
            else JSONObject().put("status", "done").put("url", job.url).put("mime", "audio/wav").put("balance", job.balance))
        }
        ex.requestMethod == "GET" && path == "/v1/conversations" -> {
          val limit = query["limit"]?.toIntOrNull() ?: 15
          val list = account(ex).conversations.sortedByDescending { it.updated }.take(limit).map {
            JSONObject().put("", it.id).put("title", it.title).put("preview", it.messages.lastOrNull()?.second.orEmpty().take(80))
              .put("characterId", it.characterId ?: JSONObject.NULL)
          }
          ok(ex, JSONObject().put("conversations", JSONArray(list)))
        }
        ex.requestMethod == "GET" && parts.size == 4 && path.startsWith("/v1/conversations/") && parts[3] == "messages" -> {
          val c = conversation(ex, parts[2])
          val limit = query["limit"]?.toIntOrNull() ?: 40
          ok(ex, JSONObject().put("messages", JSONArray(c.messages.takeLast(limit).map { (role, text) ->
            JSONObject().put("role", role).put("text", text) })))
        }
        ex.requestMethod == "POST" && parts.size == 6 && path.startsWith("/v1/conversations/") && path.endsWith("/messages/latest/report") -> {
          val c = conversation(ex, parts[2])
          if (c.messages.none { it.first == "assistant" }) throw ApiError(404, "not_found", "There is no reply to report.")
          c.reported = true
          println("[stub server] reported ${c.id}: ${json().optString("reason")}")
          ok(ex, JSONObject())
        }
        else -> throw ApiError(404, "not_found", "No such call: ${ex.requestMethod} $path")
      }
    } catch (e: ApiError) {
      send(ex, e.status, JSONObject().put("error", JSONObject().put("code", e.code).put("message", e.message)).toString().toByteArray())
    } catch (e: Exception) {
      send(ex, 400, JSONObject().put("error", JSONObject().put("code", "bad_request").put("message", e.toString())).toString().toByteArray())
    } finally {
      ex.close()
    }
  }

  /** Signing in adopts the account already held by that email, keeping this device's history. */
  private fun signIn(ex: HttpExchange, email: String) {
    val guest = bearer(ex)?.let { accounts[it] }
    val existing = accounts.entries.firstOrNull { it.value.email == email }
    val (token, acc) = when {
      existing != null -> existing.key to existing.value
      guest != null && guest.email == null -> bearer(ex)!! to guest
      else -> newToken().also { accounts[it] = Account(UUID.randomUUID().toString()) }.let { it to accounts[it]!! }
    }
    if (acc.email == null) { acc.email = email; acc.credits += SIGN_IN_CREDITS }
    if (guest != null && guest !== acc) { acc.conversations.addAll(guest.conversations); guest.conversations.clear() }
    ok(ex, JSONObject().put("token", token).put("user", userJson(acc)))
  }

  private fun phrase(ex: HttpExchange, j: JSONObject) {
    val acc = account(ex)
    val text = j.optString("text").trim()
    if (text.isEmpty()) throw ApiError(400, "empty_text", "Type something for the voice note.")
    if (characters.none { it.getString("") == j.optString("characterId") }) throw ApiError(404, "not_found", "No such character.")
    val voice = j.optString("voiceId")
    if (voice.isNotEmpty() && acc.voices.none { it.getString("") == voice && it.getString("status") == "ready" })
      throw ApiError(404, "not_found", "That voice isn't ready.")
    spend(acc, VOICE_NOTE_COST)
    val name = "audio/" + UUID.randomUUID() + ".wav"
    files[name] = wav(16_000 * (1 + text.length / 12) / 4)
    val url = "$baseUrl/files/$name"
    // Long notes are queued, as the real service queues slow generation.
    if (text.length > QUEUE_AFTER) {
      val id = UUID.randomUUID().toString()
      jobs[id] = Job(url, acc.credits)
      ok(ex, JSONObject().put("status", "pending").put("jobId", id).put("text", text))
    } else ok(ex, JSONObject().put("text", text).put("url", url).put("mime", "audio/wav").put("balance", acc.credits))
  }

  private fun ask(ex: HttpExchange, j: JSONObject) {
    val acc = account(ex)
    val question = j.optString("question").trim()
    if (question.isEmpty()) throw ApiError(400, "empty_question", "Ask a question.")
    val characterId = j.optString("characterId").ifEmpty { null }
    val name = characters.firstOrNull { it.getString("") == characterId }?.getString("name") ?: "Boba"
    ex.responseHeaders.set("Content-Type", "text/event-stream")
    ex.sendResponseHeaders(200, 0)
    val out = ex.responseBody
    fun frame(o: JSONObject) { out.write("data: $o\n\n".toByteArray()); out.flush() }
    runCatching { spend(acc, ANSWER_COST) }.onFailure { e ->
      return frame(JSONObject().put("type", "error").put("code", "insufficient_credits").put("message", e.message))
    }
    val c = synchronized(acc) {
      acc.conversations.firstOrNull { it.id == j.optString("conversationId") }
        ?: Conversation(UUID.randomUUID().toString(), question.take(40), characterId).also { acc.conversations.add(it) }
    }
    frame(JSONObject().put("type", "conversation").put("conversation",
      JSONObject().put("", c.id).put("title", c.title).put("characterId", c.characterId ?: JSONObject.NULL)))
    val turn = c.messages.count { it.first == "user" } + 1
    val answer = "$name here. You asked: \"$question\" - question $turn in this chat. " +
      "That one has ${question.split(Regex("\\s+")).size} words, and I'm only a stand-in, so that's my answer."
    c.messages.add("user" to question); c.messages.add("assistant" to answer); c.updated = System.nanoTime()
    answer.split(" ").forEachIndexed { i, w -> frame(JSONObject().put("type", "text").put("delta", if (i == 0) w else " $w")) }
    frame(JSONObject().put("type", "done").put("text", answer))
  }

  private fun transcribe(ex: HttpExchange, body: ByteArray) {
    val acc = account(ex)
    val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").toByteArray()
    val fields = HashMap<String, ByteArray>()
    var at = indexOf(body, boundary, 0)
    while (at >= 0) {
      val next = indexOf(body, boundary, at + boundary.size)
      if (next < 0) break
      val part = body.copyOfRange(at + boundary.size + 2, next - 4)   // past CRLF, before CRLF--
      val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
      Regex("name=\"([^\"]+)\"").find(String(part, 0, split))?.let { fields[it.groupValues[1]] = part.copyOfRange(split + 4, part.size) }
      at = next
    }
    val audio = fields["audio"] ?: throw ApiError(400, "no_audio", "No audio arrived.")
    val wav = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
    if (audio.size < 44 || String(audio, 0, 4) != "RIFF" || String(audio, 8, 4) != "WAVE") throw ApiError(400, "bad_audio", "That audio isn't a WAV file.")
    val seconds = (audio.size - 44).toDouble() / wav.getInt(28)
    spend(acc, TRANSCRIBE_COST)
    val lang = fields["lang"]?.let { String(it) } ?: "pcm"
    ok(ex, JSONObject().put("text", "I heard %.1f seconds of %s speech".format(seconds, lang)).put("balance", acc.credits))
  }

  private fun spend(acc: Account, cost: Double) = synchronized(acc) {
    if (acc.credits < cost) throw ApiError(402, "insufficient_credits", "You're out of credits. Top up to keep going.")
    acc.credits -= cost
  }

  private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
  private fun account(ex: HttpExchange) = bearer(ex)?.let { accounts[it] } ?: throw ApiError(401, "signed_out", "Sign in to Boba first.")
  private fun conversation(ex: HttpExchange, id: String) =
    account(ex).conversations.firstOrNull { it.id == id } ?: throw ApiError(404, "not_found", "No such chat.")
  private fun userJson(a: Account) = JSONObject().put("signedIn", a.email != null).put("email", a.email ?: "").put("credits", a.credits)
  private fun list(chars: List<JSONObject>) =
    JSONObject().put("characters", JSONArray(chars.map { JSONObject(it.toString()).put("avatarUrl", baseUrl + it.getString("avatarUrl")) }))
  private fun ok(ex: HttpExchange, o: JSONObject) = send(ex, 200, o.toString().toByteArray())

  private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json") {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
  }

  fun stop() = http.stop(0)

  companion object {
    const val GUEST_CREDITS = 3.0
    const val SIGN_IN_CREDITS = 10.0
    const val VOICE_NOTE_COST = 1.0
    const val ANSWER_COST = 0.5
    const val TRANSCRIBE_COST = 0.5
    const val QUEUE_AFTER = 60
    const val GOOGLE_PREFIX = "stand-in-google:"

    /** Starts a server on the loopback address; port 0 picks a free one. */
    fun start(port: Int): BobaStubServer {
      val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
      http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
      return BobaStubServer(http).also { s -> http.createContext("/") { s.handle(it) }; http.start() }
    }

    @JvmStatic fun main(args: Array<String>) {
      val s = start(args.firstOrNull()?.toInt() ?: 8080)
      println("[stub server] Boba stand-in listening on ${s.baseUrl}")
      Thread.currentThread().join()
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")
    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A silent 16 kHz mono 16-bit WAV of [samples] samples. */
    private fun wav(samples: Int): ByteArray = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples * 2).array()

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
      for (i in from..hay.size - needle.size) if ((needle.indices).all { hay[i + it] == needle[it] }) return i
      return -1
    }
  }
}
