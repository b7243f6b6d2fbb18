/*
 * STAND-IN for the device's Google sign-in (on a phone, the credential provider that Google Play services supplies),
 * on the test class path only. androidx.credentials finds it through the meta-data
 * `androidx.credentials.CREDENTIAL_PROVIDER_KEY` of a service of the app's package, which the test host adds.
 * It answers a GetGoogleIdOption with a GoogleIdTokenCredential for the Google account on the device
 * (AccountManager, type `com.google`): its ID token is an unsigned JWT (alg "none") with `sub`, `email`, `name` and
 * `aud` (the option's server client id). With no Google account it answers NoCredentialException.
 */
package stubs.credentials

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleAccountCredentialProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val account = AccountManager.get(this.context).getAccountsByType(ACCOUNT_TYPE).firstOrNull()
        executor.execute {
            if (option == null || account == null) callback.onError(NoCredentialException("No Google account on this device"))
            else callback.onResult(GetCredentialResponse(credential(account.name, option.serverClientId)))
        }
    }

    private fun credential(address: String, audience: String): GoogleIdTokenCredential {
        val name = address.substringBefore('@')
        val claims = JSONObject().put("sub", UUID.nameUUIDFromBytes(address.toByteArray()).toString())
            .put("email", address).put("name", name).put("aud", audience)
        val token = part(JSONObject().put("alg", "none")) + "." + part(claims) + "."
        return GoogleIdTokenCredential.Builder().setId(address).setIdToken(token).setDisplayName(name).build()
    }

    private fun part(o: JSONObject) =
        Base64.encodeToString(o.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Google accounts are not made here")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        const val ACCOUNT_TYPE = "com.google"
    }
}
