/*
 * Checks the pure rules under the keyboard. WordEngine parses tiered word lists, suggests,
 * corrects and learns. NextWords predicts, learns and round-trips through JSON. KeyboardSettings
 * keeps defaults and validates updates, KeyboardTheme falls back, MaxHeightScrollView caps and
 * clamps, and the backport helpers build sets and release resources. JUnit makes a new test
 * instance for each method, so the shared words engine starts unlearned in every test.
 */
package ng.boba.keyboard

import android.view.View
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the keyboard and settings rest on: words, next words, settings, themes, helpers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  /**
   * Each line holds a word and then a tab and a tier, and 2 is the tier for words given none. The
   * comment line and the blank line give nothing, "going  went" gives two words, and "\tzed" gives
   * zed at tier 2.
   */
  private val words = WordEngine(WordEngine.parse(
    sequenceOf("# comment", "about\t3", "abort\t1", "hello\t2", "the\t5 ", "", "going  went", "\tzed"), 2))

  @Test fun parseTakesTiersDefaultsAndSkipsComments() {
    // Words are split on whitespace and keep their order. " b c " gives two words at the default
    // tier, "\td" gives d at the default tier, and the "#x" and blank lines are skipped.
    assertEquals(listOf("a" to 3, "b" to 2, "c" to 2, "d" to 2),
      WordEngine.parse(sequenceOf("#x", "a\t3", " b c ", "\td", "  "), 2).toList())
    // isKnown ignores case, since "went" was listed lower-case.
    assertTrue(words.isKnown("Went") && words.isKnown("zed") && !words.isKnown("comment"))
  }

  @Test fun suggestionsRankByTierAndMatchCase() {
    // about (tier 3) ranks before abort (tier 1). The prefix's case is carried over: a leading
    // capital gives title case and all capitals give upper case.
    assertEquals(listOf("About", "Abort"), words.suggestions("Ab"))
    assertEquals(listOf("ABOUT", "ABORT"), words.suggestions("AB"))
    assertEquals(emptyList<String>(), words.suggestions(""))
    // A correction of the prefix outranks completions.
    assertEquals("about", words.suggestions("abotu").first())
  }

  @Test fun correctionFixesTyposAndContractionsOnly() {
    assertEquals("about", words.correction("abotu"))
    assertEquals("About", words.correction("Abotu"))
    assertEquals("hello", words.correction("helllo"))
    // don't is not in the parsed list, so contractions come from beyond these words.
    assertEquals("don't", words.correction("dont"))
    assertEquals("DON'T", words.correction("DONT"))
    assertEquals("I", words.correction("i"))
    // A known word gets no correction.
    assertNull(words.correction("hello"))
    assertNull(words.correction("abortt"))   // only a tier-1 word is near: not accepted
    assertNull(words.correction("12"))
    assertNull(words.correction("qzxv"))
  }

  @Test fun learnedWordsCountAndRestore() {
    // The quotes around zorb are stripped. The one-letter word and the word with a digit are not
    // learned, as the map below shows.
    words.learn("'zorb'"); words.learn("a"); words.learn("x1y")
    assertEquals(mapOf("zorb" to 1), words.learnedWords())
    assertNull(words.correction("zrob"))   // learned once is not enough to correct towards
    words.restoreLearned(mapOf("zorb" to 5))
    // With a count of 5 restored, zorb becomes a correction target and a suggestion.
    assertEquals("zorb", words.correction("zrob"))
    assertEquals(listOf("zorb"), words.suggestions("zo"))
  }

  @Test fun nextWordsPredictLearnAndPersist() {
    val next = NextWords()
    // An empty previous word gives the built-in starters; an unknown word gives none.
    assertEquals(listOf("I", "How", "Abeg"), next.predict(""))
    assertEquals(listOf("far", "are", "you"), next.predict("How"))
    assertEquals(emptyList<String>(), next.predict("zebra"))
    next.learn("how", "You"); next.learn("how", "You"); next.learn("", "x"); next.learn("how", "")
    assertEquals(listOf("You", "far", "are"), next.predict("HOW"))
    assertEquals(listOf("I", "How", "Abeg"), next.predict(""))
    // Loading bad text or null after good JSON keeps what was loaded, so copy predicts as next
    // does.
    val copy = NextWords().apply { load(next.toJson()); load("not json"); load(null) }
    assertEquals(next.predict("how"), copy.predict("how"))
  }

  @Test fun settingsDefaultsAndValidUpdatesOnly() {
    val s = KeyboardSettings(app)
    assertEquals(mapOf("theme" to "tapioca", "keyHeight" to "normal", "vibration" to "medium",
      "autocorrect" to true, "suggestions" to true, "autoCapitalize" to true, "doubleSpacePeriod" to true,
      "numberRow" to false, "haptics" to true, "sound" to false, "keyPopup" to true), s.toMap())
    // Each invalid value is ignored on its own while the valid numberRow in the same map still
    // applies. "yes" is not a Boolean, so sound stays false.
    s.update(mapOf("theme" to "nope", "keyHeight" to "huge", "vibration" to "loud", "sound" to "yes", "numberRow" to true))
    assertEquals("tapioca", s.prefs.getString(KeyboardSettings.KEY_THEME, null))
    assertEquals(50, s.getKeyHeightDp())
    assertFalse(s.getSound()); assertTrue(s.getNumberRow())
    s.update(mapOf("haptics" to false))
    assertEquals("off", s.getVibration())
    s.update(mapOf("vibration" to "strong", "keyHeight" to "large", "theme" to "taro"))
    // getTheme().name is the display name for id taro.
    assertEquals(listOf("strong", 56, "Taro"), listOf(s.getVibration(), s.getKeyHeightDp(), s.getTheme().name))
  }

  @Test fun themesFallBackAndPickReadableColours() {
    assertEquals("tapioca", KeyboardTheme.byId(null).id)
    assertEquals("tapioca", KeyboardTheme.byId("nope").id)
    // Colours are ARGB ints; muted for midnight is white at alpha 0xA0.
    assertEquals(0xA0FFFFFF.toInt(), KeyboardTheme.byId("midnight").muted)
    assertEquals(0xFF2A1A12.toInt(), KeyboardTheme.byId("taro").onAccent)
    assertEquals(0xFFFFFFFF.toInt(), KeyboardTheme.byId("tapioca").onAccent)
  }

  @Test fun maxHeightScrollViewCapsHeightAndClampsTarget() {
    val scroll = MaxHeightScrollView(app, 100)
    scroll.addView(View(app).apply { minimumHeight = 500 })
    fun lay() {
      scroll.requestLayout()
      scroll.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
      scroll.layout(0, 0, 50, scroll.measuredHeight)
    }
    lay()
    assertEquals(100, scroll.measuredHeight)
    // By default the view scrolls to the bottom: 500 of content − 100 of view = 400.
    assertEquals(400, scroll.scrollY)
    // h is 100 in this layout, so h / 2 gives 50.
    scroll.scrollTarget = { h -> h / 2 }; lay()
    assertEquals(50, scroll.scrollY)
    // A target past the end is clamped to the maximum scroll of 400.
    scroll.scrollTarget = { 10_000 }; lay()
    assertEquals(400, scroll.scrollY)
  }

  @Test fun backportSetsAndReleases() {
    assertEquals(setOf(1, 2), kotlin.ExternalSyntheticBackport0.pairSet(1, 2))
    assertEquals(setOf("a"), kotlin.ExternalSyntheticBackport0.singletonSet("a"))
    // A pair of equal elements throws rather than giving a one-element set.
    assertThrows(IllegalArgumentException::class.java) { kotlin.ExternalSyntheticBackport0.pairSet(1, 1) }
    var closed = false
    kotlin.ExternalSyntheticBackport0.releaseResource(AutoCloseable { closed = true })
    assertTrue(closed)
    // A value that is neither closeable nor an executor throws IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { kotlin.ExternalSyntheticBackport0.releaseResource("x") }
    val pool = Executors.newSingleThreadExecutor()
    var ran = false
    pool.execute { Thread.sleep(100); ran = true }
    // For an executor, releaseResource waits: the 100 ms task has finished and the pool has
    // terminated by the time it returns.
    kotlin.ExternalSyntheticBackport0.releaseResource(pool)
    assertTrue(ran && pool.isTerminated)
    kotlin.ExternalSyntheticBackport0.shutdownExecutor(java.util.concurrent.ForkJoinPool.commonPool())
    // The JDK's common pool ignores shutdown, and the helper leaves it running too.
    assertFalse(java.util.concurrent.ForkJoinPool.commonPool().isShutdown)
  }
}
