package net.taldario.app.data

import org.json.JSONObject

/**
 * One answer of the site's API. [json] is the body (or a stand-in object when there was none);
 * a network failure is a result with [networkError], never an exception.
 */
class ApiResult(val code: Int, val json: JSONObject, val networkError: Boolean = false) {
    /** A 2xx JSON body that does not say `"ok": false`. */
    val ok: Boolean get() = !networkError && code in 200..299 && json.optBoolean("ok", true)

    /** The body's error code, such as "unauthorized"; empty when there is none. */
    val error: String get() = json.optString("error")

    /** Text a user can read. */
    val message: String
        get() = json.optString("message").ifBlank {
            if (networkError) "Mất kết nối" else error.ifBlank { "Lỗi máy chủ ($code)" }
        }
}
