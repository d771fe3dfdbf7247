/*
 * Sign-in stand-in for Google's ID library, which no registry here serves: only what SetupActivity
 * calls. Its one account's ID token is STAND_IN_TOKEN, which the stand-in server accepts.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle

class GetGoogleIdOption(val serverClientId: String, val filterByAuthorizedAccounts: Boolean) {
  class Builder {
    private var serverClientId = ""
    private var filterByAuthorizedAccounts = true
    fun setServerClientId(id: String) = apply { serverClientId = id }
    fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }
    fun build() = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts)
  }
}

class GoogleIdTokenCredential(val idToken: String) {
  companion object {
    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
    const val KEY_ID_TOKEN = "idToken"
    /** The stand-in account's ID token: "stand-in-google:" and its email. */
    const val STAND_IN_TOKEN = "stand-in-google:ada@example.com"

    fun createFrom(data: Bundle) = GoogleIdTokenCredential(data.getString(KEY_ID_TOKEN)!!)
  }
}
