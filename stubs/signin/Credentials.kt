/*
 * Sign-in stand-in for androidx.credentials, which no registry here serves: only the classes and
 * members SetupActivity calls. getCredentialAsync answers at once, on the given executor, with the
 * Google ID token of one stand-in account (see GoogleId.kt); the stand-in server accepts it.
 */
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialResponse(val credential: Credential)

class GetCredentialRequest(val options: List<GetGoogleIdOption>) {
  class Builder {
    private val options = ArrayList<GetGoogleIdOption>()
    fun addCredentialOption(option: GetGoogleIdOption) = apply { options.add(option) }
    fun build() = GetCredentialRequest(options.toList())
  }
}

interface CredentialManagerCallback<R, E : Any> {
  fun onResult(result: R)
  fun onError(e: E)
}

class CredentialManager private constructor() {
  fun getCredentialAsync(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    executor.execute {
      if (cancellationSignal?.isCanceled == true || request.options.isEmpty()) {
        callback.onError(GetCredentialException("No credential was chosen."))
      } else {
        callback.onResult(GetCredentialResponse(CustomCredential(
          GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
          Bundle().apply { putString(GoogleIdTokenCredential.KEY_ID_TOKEN, GoogleIdTokenCredential.STAND_IN_TOKEN) },
        )))
      }
    }
  }

  companion object {
    fun create(context: Context) = CredentialManager()
  }
}
