package net.taldario.app

import net.taldario.app.auth.GoogleAuth

/**
 * Native Google sign-in. Replies with the Firebase ID token and profile
 * (`idToken`, `name`, `email`, `photo`), or with an error code.
 */
internal suspend fun MainActivity.handleNativeSignIn(id: String) {
    when (val result = GoogleAuth.signIn(this)) {
        is GoogleAuth.Result.Token -> {
            // JSONObject.put removes a key whose value is null.
            val payload = ok()
                .put("idToken", result.firebaseIdToken)
                .put("name", result.name)
                .put("email", result.email)
                .put("photo", result.photo)
            reply(id, payload)
        }
        // Cancellation uses the Firebase web popup-closed code, so the page handles both alike.
        GoogleAuth.Result.Cancelled -> reply(id, fail("auth/popup-closed-by-user"))
        is GoogleAuth.Result.Failed -> reply(id, fail("native_failed", result.message))
    }
}
