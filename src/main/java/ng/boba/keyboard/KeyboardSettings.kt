/*
 * Reads and writes the keyboard's preferences, adding defaults on read and rejecting invalid
 * values on write. Each getter reads SharedPreferences on every call, so nothing is cached. toMap
 * exports theme, height, vibration and every BOOLEAN_DEFAULTS key. update writes back only entries
 * whose type and value pass its checks, in one apply.
 */
package ng.boba.keyboard

import android.content.Context
import android.content.SharedPreferences

/**
 * The keyboard's own settings, stored in its own SharedPreferences file.
 */
class KeyboardSettings(context: Context) {
  /**
   * This is public, so other code can read or write this file without the checks in update,
   * including the four keys declared below that no method here handles.
   */
  val prefs: SharedPreferences =
    context.getSharedPreferences("boba_keyboard", Context.MODE_PRIVATE)

  fun getTheme(): KeyboardTheme = KeyboardTheme.byId(prefs.getString(KEY_THEME, null))
  fun getAutocorrect(): Boolean = bool(KEY_AUTOCORRECT)
  fun getSuggestions(): Boolean = bool(KEY_SUGGESTIONS)
  fun getAutoCapitalize(): Boolean = bool(KEY_AUTOCAP)
  fun getDoubleSpacePeriod(): Boolean = bool(KEY_DOUBLE_SPACE)
  fun getNumberRow(): Boolean = bool(KEY_NUMBER_ROW)
  fun getHaptics(): Boolean = bool(KEY_HAPTICS)
  /** Haptic feedback level; without a valid stored level, the haptics switch maps off → off, on → medium. */
  fun getVibration(): String {
    prefs.getString(KEY_VIBRATION, null)?.takeIf { it in VIBRATION_LEVELS }?.let { return it }
    // With nothing stored at all, haptics defaults to true, so an empty file reports "medium".
    return if (getHaptics()) "medium" else "off"
  }
  fun getSound(): Boolean = bool(KEY_SOUND)
  fun getKeyPopup(): Boolean = bool(KEY_KEY_POPUP)

  /** Row height in dp. */
  fun getKeyHeightDp(): Int = when (prefs.getString(KEY_HEIGHT, "normal")) {
    "small" -> 44
    "large" -> 56
    else -> 50
  }

  /**
   * Keys absent from BOOLEAN_DEFAULTS fall back to false, so each getter's key must be one of the
   * constants listed there.
   */
  private fun bool(key: String) = prefs.getBoolean(key, BOOLEAN_DEFAULTS[key] ?: false)

  fun toMap(): Map<String, Any?> = buildMap {
    put(KEY_THEME, getTheme().id)
    // The stored height string is exported as it is, unlike update, which accepts only small,
    // normal or large.
    put(KEY_HEIGHT, prefs.getString(KEY_HEIGHT, "normal"))
    put(KEY_VIBRATION, getVibration())
    BOOLEAN_DEFAULTS.keys.forEach { put(it, bool(it)) }
  }

  /**
   * Missing keys and values of the wrong type are skipped, so those stored values stay unchanged.
   */
  fun update(values: Map<*, *>) {
    val editor = prefs.edit()
    (values[KEY_THEME] as? String)?.let { editor.putString(KEY_THEME, KeyboardTheme.byId(it).id) }
    (values[KEY_HEIGHT] as? String)
      ?.takeIf { it == "small" || it == "normal" || it == "large" }
      ?.let { editor.putString(KEY_HEIGHT, it) }
    (values[KEY_VIBRATION] as? String)?.takeIf { it in VIBRATION_LEVELS }
      ?.let { editor.putString(KEY_VIBRATION, it) }
    // Only keys in BOOLEAN_DEFAULTS are written; for example, {"sound": "true"} is ignored because
    // the value is a String, not a Boolean.
    BOOLEAN_DEFAULTS.keys.forEach { key ->
      (values[key] as? Boolean)?.let { editor.putBoolean(key, it) }
    }
    // apply updates the in-memory values at once and writes to disk asynchronously, so the getters
    // see the new values immediately.
    editor.apply()
  }

  companion object {
    const val KEY_THEME = "theme"
    const val KEY_AUTOCORRECT = "autocorrect"
    const val KEY_SUGGESTIONS = "suggestions"
    const val KEY_AUTOCAP = "autoCapitalize"
    const val KEY_DOUBLE_SPACE = "doubleSpacePeriod"
    const val KEY_NUMBER_ROW = "numberRow"
    const val KEY_HAPTICS = "haptics"
    const val KEY_VIBRATION = "vibration"
    const val KEY_SOUND = "sound"
    const val KEY_KEY_POPUP = "keyPopup"
    const val KEY_HEIGHT = "keyHeight"
    val VIBRATION_LEVELS = listOf("off", "light", "medium", "strong")
    /**
     * KEY_OPEN_ASK, KEY_SPEAK_VOICE, KEY_SPEAK_VOICE_NAME and KEY_TRANSLATE are not read or
     * written by any method in this class.
     */
    const val KEY_OPEN_ASK = "openAskAt"
    const val KEY_SPEAK_VOICE = "speakVoiceId"
    const val KEY_SPEAK_VOICE_NAME = "speakVoiceName"
    const val KEY_TRANSLATE = "translateTo"

    val BOOLEAN_DEFAULTS = mapOf(
      KEY_AUTOCORRECT to true,
      KEY_SUGGESTIONS to true,
      KEY_AUTOCAP to true,
      KEY_DOUBLE_SPACE to true,
      KEY_NUMBER_ROW to false,
      KEY_HAPTICS to true,
      KEY_SOUND to false,
      KEY_KEY_POPUP to true,
    )
  }
}
