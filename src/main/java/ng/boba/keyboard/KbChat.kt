/*
 * Holds an immutable chat summary: title, preview text and a characterId that may be null.
 */
package ng.boba.keyboard

data class KbChat(val id: String, val title: String, val preview: String, val characterId: String?)
