/*
 * Runs SetupActivity through Robolectric against BobaStubServer on the loopback address.
 * startServer points BobaApi's base-URL preference at a fresh server for each test instance, and
 * @After stops it. Replies from the server arrive off the main thread, so waitFor pumps the main
 * looper with idleUntil until the line shows, failing with that line as its message. The tests
 * cover the guest account and credits, Google sign-in and top-up, the look-and-typing controls and
 * their stored values, the turn-it-on steps, the installed-app card and the settings deep link.
 */
package ng.boba.keyboard

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.Switch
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
import java.time.Duration

/** SetupActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
  private val server = startServer()
  @After fun stop() = server.stop()

  private fun open(intent: Intent = Intent(app, SetupActivity::class.java)) =
    Robolectric.buildActivity(SetupActivity::class.java, intent).setup()
  /**
   * screen lists the visible text views one line each, with switches marked [on] or [off].
   */
  private fun screen(c: SetupActivity) = screen(c.window.decorView)
  private fun waitFor(c: SetupActivity, line: String) = assertTrue(line, idleUntil { line in screen(c) })

  @Test fun firstRunMakesAnAccountAndRefreshesOnResume() {
    val setup = open()
    // On first run the activity gets a guest account, which the stub starts at 3 credits.
    waitFor(setup.get(), "Credits: 3")
    assertTrue(screen(setup.get()).any { it.startsWith("Guest - sign in") })
    // An answer costs 0.5 on the stub. The screen shows 2.5 only after pause and resume, so the
    // balance is reloaded on resume.
    BobaApi(app).ask("Spend half a credit", null) {}
    setup.pause().resume()
    waitFor(setup.get(), "Credits: 2.5")
  }

  @Test fun googleSignInAndTopUp() {
    val setup = open().get()
    waitFor(setup, "Credits: 3")
    // The stub's Google sign-in adds 10 credits to the guest's 3, giving the 13 below.
    byText(setup.window.decorView, "Continue with Google").performClick()
    waitFor(setup, "Signed in as ada@example.com")
    waitFor(setup, "Credits: 13")
    byText(setup.window.decorView, "Top up credits").performClick()
    // Top-up starts a view intent with the service's web address.
    assertEquals("https://app.service.example", shadowOf(setup).nextStartedActivity.dataString)
  }

  @Test fun lookAndTypingControlsStoreAndShowTheirValues() {
    val setup = open().get()
    val root = setup.window.decorView
    val switches = views(root).filterIsInstance<Switch>()
    assertEquals(7, switches.size)
    switches.forEach { it.performClick() }
    val keys = listOf("suggestions", "autocorrect", "autoCapitalize", "doubleSpacePeriod", "numberRow", "keyPopup", "sound")
    val settings = KeyboardSettings(app)
    // The keys follow the on-screen order of the switches. Flipping the defaults (true for the
    // first four and keyPopup, false for numberRow and sound) gives this list.
    assertEquals(listOf(false, false, false, false, true, false, true), keys.map { settings.toMap()[it] })
    (byText(root, "Taro").parent as android.view.View).performClick()
    byText(root, "Strong").performClick()
    // L is the large key height, 56 dp.
    byText(root, "L").performClick()
    assertEquals(listOf("taro", "strong", 56), listOf(settings.getTheme().id, settings.getVibration(), settings.getKeyHeightDp()))
    // A new activity must read every control back from the stored settings.
    val again = open().get().window.decorView
    assertEquals(listOf(false, false, false, false, true, false, true), views(again).filterIsInstance<Switch>().map { it.isChecked })
    // Chosen options are drawn in white text and the others, such as Med, are not.
    assertEquals(listOf(Color.WHITE, Color.WHITE), listOf("Strong", "L").map { byText(again, it).currentTextColor })
    assertTrue(byText(again, "Med").currentTextColor != Color.WHITE)
  }

  @Test fun turnItOnStepsTickWhenEnabledAndSelected() {
    var setup = open().get()
    // Before the keyboard is enabled, both steps show their numbers.
    assertEquals(listOf("1", "2"), screen(setup).filter { it == "1" || it == "2" })
    byText(setup.window.decorView, "Open settings").performClick()
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(setup).nextStartedActivity.action)
    // Looks up the app's own input method service from the manifest to build its InputMethodInfo
    // for the shadow manager.
    val service = app.packageManager.queryIntentServices(Intent("android.view.InputMethod").setPackage(app.packageName), PackageManager.GET_META_DATA)
    shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(InputMethodInfo(app, service[0])))
    setup = open().get()
    // Enabled but not yet default: only step 1 turns into a tick.
    assertEquals(listOf("✓", "2"), screen(setup).filter { it == "✓" || it == "2" })
    // Making it the default input method ticks step 2 as well.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
      ComponentName(app, BobaKeyboardService::class.java).flattenToString())
    assertEquals(2, screen(open().get()).count { it == "✓" })
  }

  @Test fun fullAppCardShowsOnlyWhenInstalledAndOpensIt() {
    // The card stays hidden while the package is absent.
    assertFalse("You already have the Boba app" in screen(open().get()))
    val main = ComponentName("com.bobacharacters.app", "com.bobacharacters.app.Main")
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = main.packageName })
    pm.addActivityIfNotPresent(main)
    // Registers the package with a launcher activity. The card then shows, and its button starts
    // that component.
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val setup = open().get()
    byText(setup.window.decorView, "Open the Boba app").performClick()
    assertEquals(main, shadowOf(setup).nextStartedActivity.component)
  }

  @Test fun settingsExtraScrollsToTheSettingsCard() {
    val setup = open(Intent(app, SetupActivity::class.java).putExtra("ng.boba.keyboard.OPEN", "keyboard_settings")).get()
    // The first ScrollView in the tree is the page scroller.
    val scroll = setup.window.decorView.let(::views).filterIsInstance<ScrollView>().first()
    val card = scroll.findViewWithTag<android.view.View>("settings")
    // Advances the looper's clock two seconds so the delayed scroll can run.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    scroll.computeScroll()   // the frame that ends the smooth scroll
    assertTrue(card.top > 0)
    // The card's top is clamped to the maximum scroll, content height minus view height. For
    // example, a card at 1,500 in 2,000 of content under an 800 view ends at min(1500, 1200) =
    // 1200.
    assertEquals(minOf(card.top, scroll.getChildAt(0).height - scroll.height), scroll.scrollY)
  }
}
