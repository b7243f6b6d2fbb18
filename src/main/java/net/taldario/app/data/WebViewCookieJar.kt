/*
 * OkHttp reads and writes cookies through the WebView's shared cookie store, so both clients share
 * one session, and writes are flushed at once.
 */
package net.taldario.app.data

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Bridges the WebView cookie store so OkHttp calls inherit login state. */
internal class WebViewCookieJar : CookieJar {
    private val cm get() = CookieManager.getInstance()
    fun clear() { cm.removeAllCookies(null); cm.flush() }
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val raw = cm.getCookie(url.toString()) ?: return emptyList()
        // The store returns one "a=1; b=2" string, so each piece is parsed against this URL and
        // pieces that fail to parse are dropped.
        return raw.split(';').mapNotNull { Cookie.parse(url, it.trim()) }
    }
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cm.setCookie(url.toString(), it.toString()) }
        cm.flush()
    }
}
