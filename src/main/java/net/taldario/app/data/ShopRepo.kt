package net.taldario.app.data

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import net.taldario.app.ptg
import net.taldario.app.widget.ShopWidgetProvider
import org.json.JSONObject

/**
 * Singleton đọc `native/shop-watch` qua một mutex, có cache theo `maxAgeMs`
 * (mặc định 1.5 s) để nhiều nơi cùng poll không bắn request dồn dập.
 *
 * Mỗi lần đọc được watch → cập nhật [clockOffset] (serverNow − giờ máy) và phát
 * watch cho [overlay] (trừ khi chính overlay gọi).
 */
object ShopRepo {

    /** Nhận watch mới sau mỗi lần fetch thành công. */
    fun interface Listener {
        fun onWatch(watch: FavWatch, source: String)
    }

    private val mutex = Mutex()
    private var last: ApiResult? = null
    private var lastAt = 0L

    /**
     * `serverNow` (epoch s) của watch gần nhất trừ đi `System.currentTimeMillis()/1000`.
     * `null` = chưa có watch nào → dùng đồng hồ máy.
     */
    @Volatile var clockOffset: Long? = null
        private set

    /** Listener của overlay; nhận watch từ mọi fetch có source khác "overlay". */
    @Volatile var overlay: Listener? = null

    // Mốc beat gần nhất của overlay (elapsedRealtime); mốc giờ tường nằm trong prefs.
    @Volatile private var overlayBeatAt = 0L

    /**
     * Đọc shop-watch; trả cache nếu cache còn mới hơn [maxAgeMs] (`0` = luôn đọc mới).
     */
    suspend fun fetch(context: Context, source: String, maxAgeMs: Long = 1500L): ApiResult {
        return mutex.withLock {
            val nowMs = SystemClock.elapsedRealtime()
            val cached = last
            if (cached != null && maxAgeMs > 0 && nowMs - lastAt < maxAgeMs) return cached

            val app = context.applicationContext.ptg
            val accountBefore = app.prefs.accountId
            val diskBlob = app.prefs.lastShopWatch
            // Dữ liệu đĩa chỉ dùng khi được lưu chưa quá 45 s.
            val diskFresh = diskBlob != null && diskBlob.isNotBlank() && runCatching {
                val savedAt = JSONObject(diskBlob).optLong("_saved_wall", 0)
                savedAt > 0 && (System.currentTimeMillis() / 1000) - savedAt <= 45
            }.getOrDefault(false)

            // The request is capped at 8 s and a timeout becomes a networkError result instead of
            // an exception. The mutex stays held meanwhile, so concurrent callers can wait that
            // long.
            val res = withTimeoutOrNull(8000) {
                app.api.get("native/shop-watch", source = source)
            } ?: ApiResult(0, JSONObject().put("ok", false).put("error", "timeout"), networkError = true)
            // The cache age is measured from when the request finished, not when it started.
            lastAt = SystemClock.elapsedRealtime()

            if (res.error == "unauthorized") {
                app.prefs.lastShopWatch = null        // không hiện mãi dữ liệu của phiên cũ
                last = res
                return res
            }
            // If the account changed while the request was in flight, this response is not
            // persisted. On an error the caller gets fresh disk data if any, otherwise the raw
            // result; after an account change the disk data is the old account's, so the raw result.
            val switched = accountBefore != app.prefs.accountId
            if (!res.ok || switched) {
                // Lỗi (cùng tài khoản): dùng dữ liệu đĩa còn tươi nếu có.
                if (!switched && diskFresh) {
                    val cachedRes = ApiResult(200, JSONObject(diskBlob).put("_from_disk", true))
                    last = cachedRes
                    return cachedRes
                }
                last = res
                return res
            }
            last = res
            // `_saved_wall` = giờ tường (giây) lúc lưu, để đo tuổi dữ liệu đĩa.
            val savedWall = System.currentTimeMillis() / 1000
            // A copy gets `_saved_wall`, so the JSON returned to the caller is left untouched.
            app.prefs.lastShopWatch = JSONObject(res.json.toString()).put("_saved_wall", savedWall).toString()

            // Cập nhật clockOffset TRƯỚC khi báo listener. Parse lỗi thì bỏ qua,
            // không làm hỏng fetch.
            val watch = runCatching { parseFavWatch(res.json) }.getOrNull()
            // Example: serverNow 1000 with device time 990 gives an offset of +10.
            if (watch != null && watch.serverNow > 0) clockOffset = watch.serverNow - savedWall
            // A fetch made by the overlay is not echoed back to it.
            if (watch != null && source != "overlay") overlay?.onWatch(watch, source)
            // A widget-triggered fetch does not update the widget again.
            if (source != "widget") ShopWidgetProvider.update(context)
            return res
        }
    }

    /** Xóa cache để lần fetch sau đọc mới. */
    fun forget() { last = null; lastAt = 0 }

    /**
     * Watch có còn sống hay không?
     * - bảo trì: luôn đúng.
     * - có slot stale trong các kind yêu thích (hoặc "seed" nếu không có): sai.
     * - còn lại: thời gian còn lại của slot đầu tiên có dữ liệu phải > 0
     *   (theo `endsAt`, hoặc `remainSec` trừ thời gian đã trôi từ `serverNow`).
     */
    fun isLiveWatch(w: FavWatch, now: Long = System.currentTimeMillis() / 1000 + (clockOffset ?: 0)): Boolean {
        if (w.maintenance) return true
        // With no favorites, only the "seed" slot is checked.
        val kinds = w.favorites.map { it.kind }.toSet().ifEmpty { setOf("seed") }
        if (kinds.any { w.slots[it]?.stale == true }) return false
        return kinds.mapNotNull { kind ->
            val slot = w.slots[kind] ?: return@mapNotNull null
            // Example: remainSec 30, serverNow 1000, now 1012 leaves 18 s, so the watch is live.
            // Only the first kind that has a slot decides the result.
            if (slot.endsAt > 0) slot.endsAt - now
            else slot.remainSec - (now - w.serverNow)
        }.firstOrNull()?.let { it > 0 } ?: false
    }

    /** Ghi mốc beat của overlay vào RAM và, nếu có context, vào prefs (giờ tường). */
    fun overlayBeat(context: Context? = null) {
        overlayBeatAt = SystemClock.elapsedRealtime()
        context?.applicationContext?.ptg?.prefs?.overlayBeatWall = System.currentTimeMillis()
    }

    /** Overlay còn sống nếu beat gần nhất (trong RAM hoặc trong prefs) chưa quá 5 s. */
    fun overlayPolling(context: Context? = null): Boolean {
        // The RAM mark is 0 until this process beats, so the prefs wall-clock mark is checked
        // next.
        if (overlayBeatAt > 0 &&
            SystemClock.elapsedRealtime() - overlayBeatAt < 5000L) return true
        val wall = context?.applicationContext?.ptg?.prefs?.overlayBeatWall ?: 0L
        return wall > 0 && System.currentTimeMillis() - wall < 5000L
    }

    /** Xóa cả hai mốc beat (RAM và prefs). */
    fun overlayStopped(context: Context? = null) {
        overlayBeatAt = 0L
        context?.applicationContext?.ptg?.prefs?.overlayBeatWall = 0L
    }
}
