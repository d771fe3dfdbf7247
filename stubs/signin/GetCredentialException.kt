/* Sign-in stand-in for androidx.credentials (see Credentials.kt): the error a request ends with. */
package androidx.credentials.exceptions

class GetCredentialException(message: String) : Exception(message)
