/*
 * Holds one character's profile; only id, name, emoji and color are required, every other field
 * has a default.
 */
package ng.boba.keyboard

data class KbCharacter(
  val id: String,
  val name: String,
  val emoji: String,
  val color: Int,
  val avatarUrl: String? = null,
  val tagline: String = "",
  val official: Boolean = false,
  val saves: Int = 0,
  val lang: String = "pcm",
  val description: String = "",
  val saved: Boolean = false,
)
