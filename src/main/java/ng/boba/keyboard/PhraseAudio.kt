package ng.boba.keyboard

import java.io.File

/**
 * One saved phrase with its audio file, the file's MIME type and a balance.
 */
data class PhraseAudio(val text: String, val file: File, val mime: String, val balance: Double)
