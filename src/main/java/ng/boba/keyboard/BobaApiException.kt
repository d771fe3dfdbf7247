package ng.boba.keyboard

/** An error from the Boba API: [code] is the server's error code, the message is shown to the user. */
class BobaApiException(val code: String, message: String) : Exception(message)
