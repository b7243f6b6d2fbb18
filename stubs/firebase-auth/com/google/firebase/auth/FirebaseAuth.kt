/*
 * STAND-IN for Firebase Auth (com.google.firebase:firebase-auth), which the package registry does not serve.
 * Only the members the app calls (GoogleAuth). It does no network sign-in: it reads the Google ID token
 * it is given (a JWT) and makes the session and its ID token from that token's claims. The ID token it
 * hands out is unsigned (alg "none"): a real backend must not accept it.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class AuthCredential internal constructor(internal val googleIdToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", "firebase-auth-stand-in").put("sub", uid).put("user_id", uid)
            .put("email", email).put("name", displayName).put("iat", now).put("exp", now + 3600)
            .put("firebase", JSONObject().put("sign_in_provider", "google.com"))
        return Tasks.forResult(GetTokenResult(part(JSONObject().put("alg", "none")) + "." + part(claims) + "."))
    }

    private fun part(o: JSONObject) =
        Base64.encodeToString(o.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in as the subject of the Google ID token; a token that is not a JWT with a subject fails. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val payload = credential.googleIdToken.orEmpty().split('.').getOrNull(1)
            ?: throw IllegalArgumentException("not a JWT")
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING)))
        val sub = claims.optString("sub").ifBlank { throw IllegalArgumentException("no subject") }
        val user = FirebaseUser(sub, claims.optString("email").ifBlank { null }, claims.optString("name").ifBlank { null })
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
