/*
 * Holds a fixed set of keyboard colour themes built from hex strings in the companion object, and
 * finds one by id. The muted and onAccent colours are not stored: each read derives them from the
 * theme's text and accent colours, using a private luminance helper.
 */
package ng.boba.keyboard

import android.graphics.Color

/**
 * A keyboard colour theme. [ALL] lists the built-in themes; [byId] falls
 * back to the first one when the id is unknown.
 */
data class KeyboardTheme(
    val id: String,
    val name: String,
    val bg: Int,
    val key: Int,
    val modKey: Int,
    val text: Int,
    val accent: Int,
) {
    /**
     * Keeps the text colour's RGB and swaps its alpha for 0xA0 (160 of 255). For example, white
     * 0xFFFFFFFF becomes 0xA0FFFFFF; toInt() is needed because 0xA0000000 is too big for an Int
     * literal.
     */
    val muted: Int get() = (text and 0x00FFFFFF) or 0xA0000000.toInt()
    /**
     * Picks dark text for light accents. Taro's #C4A8FF gives about 0.707, so it gets the dark
     * colour; Tapioca's #F97316 gives about 0.536, so it gets white.
     */
    val onAccent: Int
        get() = if (luminance(accent) > 0.6) 0xFF2A1A12.toInt() else Color.WHITE

    companion object {
        /**
         * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad literal
         * in ALL would fail when the companion is first initialised.
         */
        private fun parseHex(hex: String): Int = Color.parseColor(hex)

        /**
         * Weights the raw 0..1 channel values directly, with no gamma conversion, so the result
         * also lies in 0..1.
         */
        private fun luminance(color: Int): Double {
            val r = Color.red(color) / 255.0
            val g = Color.green(color) / 255.0
            val b = Color.blue(color) / 255.0
            return 0.2126 * r + 0.7152 * g + 0.0722 * b
        }

        /**
         * Order matters, because byId falls back to the first entry.
         */
        val ALL: List<KeyboardTheme> = listOf(
            KeyboardTheme(
                id = "tapioca",
                name = "Tapioca",
                bg = parseHex("#1C1C21"),
                key = parseHex("#3A3A42"),
                modKey = parseHex("#2A2A31"),
                text = Color.WHITE,
                accent = parseHex("#F97316"),
            ),
            KeyboardTheme(
                id = "milktea",
                name = "Milk tea",
                bg = parseHex("#F3E3D3"),
                key = parseHex("#FFFBF6"),
                modKey = parseHex("#E2CDB8"),
                text = parseHex("#3B2418"),
                accent = parseHex("#8B5A3C"),
            ),
            KeyboardTheme(
                id = "taro",
                name = "Taro",
                bg = parseHex("#2B1F45"),
                key = parseHex("#45366B"),
                modKey = parseHex("#362956"),
                text = Color.WHITE,
                accent = parseHex("#C4A8FF"),
            ),
            KeyboardTheme(
                id = "matcha",
                name = "Matcha",
                bg = parseHex("#E4F2DE"),
                key = parseHex("#FFFFFF"),
                modKey = parseHex("#C9E4BF"),
                text = parseHex("#203A1F"),
                accent = parseHex("#4F9A55"),
            ),
            KeyboardTheme(
                id = "strawberry",
                name = "Strawberry",
                bg = parseHex("#FFE3EC"),
                key = parseHex("#FFFFFF"),
                modKey = parseHex("#FFC6D7"),
                text = parseHex("#5A1730"),
                accent = parseHex("#FF4F86"),
            ),
            KeyboardTheme(
                id = "mango",
                name = "Mango",
                bg = parseHex("#FFEDC7"),
                key = parseHex("#FFFFFF"),
                modKey = parseHex("#FFD98A"),
                text = parseHex("#4A2E05"),
                accent = parseHex("#F59E0B"),
            ),
            KeyboardTheme(
                id = "midnight",
                name = "Midnight",
                bg = parseHex("#000000"),
                key = parseHex("#1E1E1E"),
                modKey = parseHex("#121212"),
                text = Color.WHITE,
                accent = parseHex("#6EC6FF"),
            ),
        )

        /**
         * A null id never matches, since every id is non-null. With duplicate ids, the first match
         * wins.
         */
        fun byId(id: String?): KeyboardTheme =
            ALL.firstOrNull { it.id == id } ?: ALL.first()
    }
}
