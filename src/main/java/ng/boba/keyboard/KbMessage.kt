/*
 * Holds one message's role and text; text is a var, so it can be changed in place.
 */
package ng.boba.keyboard

data class KbMessage(val role: String, var text: String)
