package ng.boba.keyboard

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BobaStubServer

/** BobaApi's calls against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BobaApiTest {
  private val server = BobaStubServer.start(0)
  private val api = BobaApi(app)

  @After fun stop() = server.stop()

  private fun code(block: () -> Unit) = assertThrows(BobaApiException::class.java, block).code

  /** One second of 16 kHz mono 16-bit silence as a WAV. */
  private fun wav(seconds: Int) = ByteBuffer.allocate(44 + 32_000 * seconds).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + 32_000 * seconds).put("WAVE".toByteArray()).put("fmt ".toByteArray())
    .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(32_000 * seconds).array()

  @Test fun deviceAccountLibraryAndCommunity() {
    assertEquals("signed_out", code { api.me() })
    api.createDeviceAccount(server.baseUrl)
    assertTrue(api.signedIn)
    assertEquals(listOf(false, 3.0), api.me().let { listOf(it.getBoolean("signedIn"), it.getDouble("credits")) })
    assertTrue(api.cachedCharacters().isEmpty())
    val library = api.characters()
    assertEquals(listOf("Boba", "Mama Put"), library.map { it.name })
    assertEquals(library, api.cachedCharacters())
    assertEquals(0xFFF97316.toInt(), library[0].color)
    assertEquals(listOf("Oga Tech"), api.searchCommunity("phone").map { it.name })
    assertEquals(listOf("Gist Queen"), api.searchCommunity("GIST").map { it.name })
    assertEquals(listOf("Gist Queen", "Boba"), api.topCommunity(2).map { it.name })
    assertEquals(listOf("My voice"), api.myVoices().map { it.second })
    val back = api.characterFromJson(api.characterToJson(library[1]))!!
    assertEquals(listOf("Mama Put", "Food advice with love", 720, true), listOf(back.name, back.tagline, back.saves, back.official))
    assertNull(api.characterFromJson("junk"))
  }

  @Test fun phraseReadyQueuedAndOutOfCredits() {
    api.createDeviceAccount(server.baseUrl)
    val dir = File(app.cacheDir, "phrases")
    var waited: String? = null
    val ready = api.phrase("boba", "How far?", styled = false, dir = dir) { waited = it }
    assertNull(waited)
    assertEquals(listOf("How far?", "audio/wav", 2.0), listOf(ready.text, ready.mime, ready.balance))
    assertEquals("RIFF", String(ready.file.readBytes(), 0, 4))
    val long = "This voice note is long enough that the stand-in server queues it as a job first."
    assertEquals("not_found", code { api.phrase("boba", "Hi", styled = false, dir = dir, voiceId = "someone-else") })
    val queued = api.phrase("boba", long, styled = true, dir = dir, voiceId = api.myVoices()[0].first, retake = true) { waited = it }
    assertEquals(long, waited)
    assertEquals(1.0, queued.balance, 0.0)
    assertTrue(queued.file.length() > ready.file.length())
    api.phrase("mama", "Last one", styled = false, dir = dir)
    assertEquals("insufficient_credits", code { api.phrase("boba", "One more", styled = false, dir = dir) })
  }

  @Test fun emailAndGoogleSignInKeepHistory() {
    api.createDeviceAccount(server.baseUrl)
    api.ask("Before signing in", null) {}
    api.startEmailSignIn("Ada@Example.com")
    assertEquals("bad_code", code { api.verifyEmailCode("ada@example.com", "000000") })
    val user = api.verifyEmailCode("ada@example.com", server.codes["ada@example.com"]!!)
    assertEquals(listOf(true, "ada@example.com", 12.5), listOf(user.getBoolean("signedIn"), user.getString("email"), user.getDouble("credits")))
    assertEquals(listOf("Before signing in"), api.askChats().map { it.title })
    // A new device signing in with Google to the same account sees the same chats.
    api.createDeviceAccount(server.baseUrl)
    assertEquals("bad_token", code { api.signInWithGoogle("forged") })
    assertEquals("ada@example.com", api.signInWithGoogle(GoogleIdTokenCredential.STAND_IN_TOKEN).getString("email"))
    assertEquals(listOf("Before signing in"), api.askChats().map { it.title })
  }

  @Test fun askStreamsAndContinuesAChat() {
    api.createDeviceAccount(server.baseUrl)
    val chats = ArrayList<KbChat>()
    val deltas = StringBuilder()
    val first = api.ask("How far?", "mama", onChat = { chats.add(it) }) { deltas.append(it) }
    assertTrue(first.startsWith("Mama Put here.") && "How far?" in first)
    assertEquals(first, deltas.toString())
    api.ask("And tomorrow?", "mama", chats[0].id, onChat = { chats.add(it) }) {}
    assertEquals(listOf(chats[0].id, "How far?", "mama"), listOf(chats[1].id, chats[0].title, chats[0].characterId))
    val listed = api.askChats()
    assertEquals(1, listed.size)
    assertTrue("question 2" in listed[0].preview)
    assertEquals(listOf("user", "assistant", "user", "assistant"), api.messages(chats[0].id).map { it.role })
    assertEquals(listOf("And tomorrow?"), api.messages(chats[0].id, limit = 2).filter { it.role == "user" }.map { it.text })
    api.reportLatestReply(chats[0].id, "rude")
    assertEquals("not_found", code { api.reportLatestReply("nope", "rude") })
  }

  @Test fun errorsReachTheCallerAsBobaApiException() {
    api.createDeviceAccount(server.baseUrl)
    repeat(6) { api.ask("Question $it", null) {} }
    // The seventh answer finds no credits left: the server says so in an error frame.
    assertEquals("insufficient_credits", code { api.ask("One more", null) {} })
    prefs.edit().putString(BobaApi.KEY_TOKEN, "forged").commit()
    assertEquals("signed_out", code { api.askChats() })
  }

  @Test fun transcribeReportsTheAudio() {
    api.createDeviceAccount(server.baseUrl)
    assertEquals("I heard 2.0 seconds of en speech" to 2.5, api.transcribe(wav(2), lang = "en"))
    assertEquals("bad_audio", code { api.transcribe("not audio".toByteArray()) })
  }

  @Test fun avatarFileDownloadsAllowedNamesOnly() {
    api.createDeviceAccount(server.baseUrl)
    val url = api.characters()[0].avatarUrl!!
    val file = api.avatarFile(url)!!
    assertTrue(file.length() > 0 && String(file.readBytes(), 1, 3) == "PNG")
    assertEquals(file, api.avatarFile(url))
    assertNull(api.avatarFile(server.baseUrl + "/files/avatars/../../secret.png"))
    assertNull(api.avatarFile(url.replace(".png", ".exe")))
    assertFalse(File(app.cacheDir, "avatars/secret.png").exists())
  }
}
