/*
 * Obtains a Google ID token through the Credential Manager sign-in sheet, exchanges it for a
 * Firebase session and hands callers a sealed Result instead of throwing. signIn first resolves
 * the web client id resource, then requests and type-checks the credential, signs in to Firebase
 * and finally reads the Firebase ID token. signOut only clears the Firebase session.
 */
package net.taldario.app.auth

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

/**
 * Đăng nhập Google qua Credential Manager rồi đổi sang phiên Firebase.
 */
object GoogleAuth {

    /**
     * Every outcome of signIn maps to exactly one of these cases, so callers can branch with a
     * when instead of catching exceptions.
     */
    sealed class Result {
        data class Token(
            val firebaseIdToken: String,
            val name: String = "",
            val email: String = "",
            val photo: String = "",
        ) : Result()
        object Cancelled : Result()
        data class Failed(val message: String) : Result()
    }

    suspend fun signIn(activity: Activity): Result {
        val webClientId = run {
            val id = activity.resources.getIdentifier(
                "default_web_client_id", "string", activity.packageName,
            )
            // getIdentifier gives 0 when no string resource with that name exists, and this return
            // leaves signIn itself, since run is inline, before any request is made.
            if (id == 0) return Result.Failed("Ứng dụng chưa được cấu hình đăng nhập Google")
            activity.getString(id)
        }
        return try {
            // setFilterByAuthorizedAccounts(false) lets any Google account on the device be
            // offered, not only ones that signed in before.
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false).setServerClientId(webClientId).build())
                .build()
            val credential = CredentialManager.create(activity).getCredential(activity, request).credential
            // Only a CustomCredential carrying the Google ID token type can be parsed by
            // createFrom; anything else is reported as Failed.
            if (credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                return Result.Failed("Loại tài khoản không được hỗ trợ")
            }
            val google = GoogleIdTokenCredential.createFrom(credential.data)

            // Firebase Auth: đổi Google ID token lấy phiên Firebase.
            val firebaseCred = GoogleAuthProvider.getCredential(google.idToken, null)
            val authResult = FirebaseAuth.getInstance().signInWithCredential(firebaseCred).await()
            // getIdToken(false) may return a cached token, and a null user or token falls through
            // to the blank check below.
            val firebaseIdToken = authResult.user?.getIdToken(false)?.await()?.token
            if (firebaseIdToken.isNullOrBlank()) return Result.Failed("Không lấy được mã xác thực")

            Result.Token(
                firebaseIdToken = firebaseIdToken,
                name = google.displayName.orEmpty(),
                email = google.id,
                photo = google.profilePictureUri?.toString().orEmpty(),
            )
        } catch (e: GetCredentialCancellationException) {
            Log.w("PTGAuth", "cancelled: ${e.message}", e)
            Result.Cancelled
        } catch (e: GetCredentialException) {
            // Cancellation is a subclass of GetCredentialException, so it must be caught above
            // this branch.
            Result.Failed("Không đăng nhập được bằng Google (${e.type})")
        } catch (e: Exception) {
            // Catches Firebase task failures and credential parsing errors.
            Result.Failed("Đăng nhập Google thất bại")
        }
    }

    fun signOut() {
        // runCatching discards any exception, so signOut never throws.
        runCatching { FirebaseAuth.getInstance().signOut() }
    }
}
