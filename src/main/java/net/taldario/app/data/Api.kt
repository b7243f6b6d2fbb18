package net.taldario.app.data

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import net.taldario.app.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The site's API (`<site>/api/<path>`). The site is the setting R.string.site_url. Calls carry the
 * WebView's cookies, so they are made as the user who signed in on the page.
 */
class Api(ctx: Context) {
    private val site: HttpUrl = ctx.getString(R.string.site_url).toHttpUrl()

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(WebViewCookieJar())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Absolute URLs stay as they are; site-relative ones are resolved against the site. */
    fun absUrl(url: String): String =
        if (url.isBlank() || url.toHttpUrlOrNull() != null) url else site.resolve(url)?.toString() ?: url

    suspend fun get(path: String, source: String? = null): ApiResult =
        call(Request.Builder().url(endpoint(path, source)).build())

    suspend fun post(path: String, body: JSONObject, source: String? = null): ApiResult =
        call(Request.Builder().url(endpoint(path, source)).post(body.toString().toRequestBody(JSON)).build())

    private fun endpoint(path: String, source: String?): HttpUrl = site.resolve("api/$path")!!.newBuilder()
        .apply { if (source != null) addQueryParameter("source", source) }
        .build()

    /** Runs on OkHttp's IO threads; cancelling the caller cancels the call. */
    private suspend fun call(request: Request): ApiResult = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resume(networkError())

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use { r ->
                        val text = r.body?.string().orEmpty()
                        val json = runCatching { JSONObject(text) }
                            .getOrElse { JSONObject().put("ok", false).put("error", "bad_response") }
                        ApiResult(r.code, json)
                    }
                } catch (e: IOException) {
                    networkError()
                }
                cont.resume(result)
            }
        })
    }

    private fun networkError() = ApiResult(0, JSONObject().put("ok", false).put("error", "network"), networkError = true)

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
