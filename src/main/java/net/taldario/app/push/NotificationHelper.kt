package net.taldario.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import net.taldario.app.MainActivity
import net.taldario.app.R
import net.taldario.app.ptg
import net.taldario.app.ui.Rarity
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Notifications PTG VN:
 *  - 1 channel / loại thông báo (hạt / công cụ / trang trí / thời tiết / chung / quà); id channel gắn id âm đang chọn.
 *  - Ảnh lớn = icon item bo tròn + badge logo app; fallback logo app nếu không tải được icon.
 *  - CH_URGENT: BÁO KHẨN — IMPORTANCE_HIGH, không âm/rung, hiện trên màn hình khóa, xuyên DND.
 */
object NotificationHelper {

    /** Channel cũ — xóa khi createChannels() chạy. */
    private val LEGACY_CHANNELS = listOf(
        "ptg_seed", "ptg_tool", "ptg_decor", "ptg_weather", "ptg_general", "ptg_overlay",
        "ptg_seed_v2", "ptg_tool_v2", "ptg_decor_v2", "ptg_weather_v2", "ptg_general_v2",
        "ptg_gift_v1",
        "ptg_urgent_alarm_v1",
    )

    /** Kênh overlay (IMPORTANCE_MIN). */
    const val CH_OVERLAY = "ptg_overlay_v2"
    /** Kênh BÁO KHẨN — heads-up + màn hình khóa / DND-bypass, không âm. */
    const val CH_URGENT = "ptg_urgent_alarm_v2"
    /** Kênh foreground báo khẩn: importance LOW + không âm/rung → không hiện heads-up. */
    const val CH_URGENT_FG = "ptg_urgent_fg_v1"

    /** FCM data dùng để nhận diện cảnh báo khẩn. */
    fun isUrgentPayload(d: Map<String, String>): Boolean =
        d["urgency"].orEmpty().lowercase() == "alarm" ||
            d["urgency"].orEmpty().lowercase() == "urgent" ||
            d["type"].orEmpty().lowercase() == "urgent" ||
            d["type"].orEmpty().lowercase() == "shop_alarm"

    /**
     * Id of the overlay notification. clearDelivered skips it.
     */
    const val OVERLAY_NOTIF_ID = 4107

    /** Xóa các thông báo đang trong khay, trừ thông báo overlay. */
    fun clearDelivered(ctx: Context) {
        // A missing service or any cancel failure leaves the tray as it is. The overlay id is
        // always spared.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            nm.activeNotifications
                .filter { it.id != OVERLAY_NOTIF_ID }
                .forEach { nm.cancel(it.tag, it.id) }
        }
    }

    /** Tạo các channel (id gắn kèm id âm đang chọn → đổi âm mới tạo channel). */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Dọn channel cũ trước khi tạo bộ mới.
        LEGACY_CHANNELS.forEach { old -> runCatching { nm.deleteNotificationChannel(old) } }
        // Dọn channel của âm cũ.
        runCatching {
            // Deletes per-type channels tied to another sound. With sound "bell", "ptg_seed_bell"
            // is kept and "ptg_seed_chime" is removed. Failures are swallowed so channel creation
            // still runs.
            nm.notificationChannels
                .filter { ch -> listOf("ptg_seed_", "ptg_tool_", "ptg_decor_", "ptg_weather_", "ptg_general_", "ptg_gift_").any { ch.id.startsWith(it) } }
                .filter { ch -> !ch.id.endsWith("_" + pushSoundId(ctx)) && ch.id != CH_OVERLAY && ch.id != CH_URGENT }
                .forEach { nm.deleteNotificationChannel(it.id) }
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // A single URI, resolved once, is shared by every push channel created in this pass.
        val uri = SoundCatalog.pushUri(ctx, pushSoundId(ctx))
        fun ch(id: String, name: Int, importance: Int): NotificationChannel =
            NotificationChannel(id, ctx.getString(name), importance).apply {
                setShowBadge(false)
                // Only channels at DEFAULT or higher get the sound and vibration. LOW and MIN
                // channels stay silent.
                if (importance >= NotificationManager.IMPORTANCE_DEFAULT) {
                    setSound(uri, attrs); enableVibration(true)
                }
            }
        // BÁO KHẨN — kênh không âm, không rung; visibility PUBLIC = hiện đầy đủ trên màn hình khóa.
        val urgentAttrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val urgentCh = NotificationChannel(CH_URGENT, ctx.getString(R.string.ch_urgent),
            NotificationManager.IMPORTANCE_HIGH).apply {
            setShowBadge(false); description = ctx.getString(R.string.ch_urgent_desc)
            // A null sound makes the channel silent. It still alerts as heads-up because of
            // IMPORTANCE_HIGH.
            setSound(null, urgentAttrs)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setBypassDnd(true)   // xuyên DND
        }
        // CH_URGENT_FG — IMPORTANCE_LOW + KHÔNG âm/rung, ẩn trên màn hình khóa.
        val fgCh = NotificationChannel(CH_URGENT_FG, ctx.getString(R.string.ch_urgent),
            NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false); description = "Dịch vụ báo khẩn cấp (không hiện heads-up)"
            setSound(null, null); enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        val snd = pushSoundId(ctx)   // bind theo âm đang chọn → đổi âm = id channel mới = tạo lại
        val pushCh = listOf(
            ch(chId("ptg_seed", snd), R.string.ch_seed, NotificationManager.IMPORTANCE_HIGH),        // hạt — cao
            ch(chId("ptg_tool", snd), R.string.ch_tool, NotificationManager.IMPORTANCE_HIGH),        // công cụ
            ch(chId("ptg_decor", snd), R.string.ch_decor, NotificationManager.IMPORTANCE_HIGH),      // trang trí
            ch(chId("ptg_weather", snd), R.string.ch_weather, NotificationManager.IMPORTANCE_DEFAULT), // thời tiết
            ch(chId("ptg_general", snd), R.string.ch_general, NotificationManager.IMPORTANCE_DEFAULT),
            ch(chId("ptg_gift", snd), R.string.ch_gift, NotificationManager.IMPORTANCE_DEFAULT),       // quà
            NotificationChannel(CH_OVERLAY, ctx.getString(R.string.ch_overlay), NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false) },
        )
        (pushCh + urgentCh + fgCh).forEach(nm::createNotificationChannel)
    }

    /** Đổi âm push: lưu id âm mới rồi tạo lại channel. */
    fun applyPushSound(ctx: Context, soundId: String) {
        // Must be saved before createChannels, which reads this pref both to pick the sound and to
        // decide which old channels to delete.
        ctx.ptg.prefs.pushSoundId = soundId
        createChannels(ctx)   // xóa channel âm cũ, tạo channel âm mới theo id mới
    }

    /**
     * Below API 33 there is no runtime notification permission to check.
     */
    fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Âm đang chọn — channel id bind theo để đổi âm = tạo channel mới. */
    private fun pushSoundId(ctx: Context) = ctx.ptg.prefs.pushSoundId

    /** Channel id theo loại + id âm. Đổi âm mới tạo channel mới (Android khoá âm channel cũ). */
    private fun chId(base: String, soundId: String) = "${base}_$soundId"

    /** Chọn channel theo `type` của thông báo. */
    fun channelFor(ctx: Context, type: String): String {
        val s = pushSoundId(ctx)
        // type is matched lowercased. Unknown or empty types go to the general channel of the
        // current sound.
        return when (type.lowercase()) {
            "urgent" -> CH_URGENT
            "shop_alarm" -> CH_URGENT
            "seed" -> chId("ptg_seed", s)
            "tool" -> chId("ptg_tool", s)
            "decor" -> chId("ptg_decor", s)
            "gift_new", "gift_redeemed" -> chId("ptg_gift", s)
            "weather", "weather_early" -> chId("ptg_weather", s)
            else -> chId("ptg_general", s)
        }
    }

    /** Logo app tròn — fallback khi không có icon riêng, và badge góc phải khi có icon riêng. */
    private fun appLogo(ctx: Context, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        p.color = ctx.getColor(R.color.ic_launcher_bg)
        val r = size / 2f
        cv.drawCircle(r, r, r, p)
        val fg = BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_launcher_fg)
        if (fg != null) {
            // Lớp foreground phóng 125% quanh tâm rồi cắt theo hình tròn.
            val side = size * 1.25f
            val off = (size - side) / 2f
            // save/restoreToCount confine the circular clip to the foreground draw.
            val save = cv.save()
            cv.clipPath(Path().apply { addCircle(r, r, r, Path.Direction.CW) })
            cv.drawBitmap(fg, null, RectF(off, off, side + off, side + off), p)
            cv.restoreToCount(save)
        }
        return out
    }

    /**
     * Tải ảnh cho notification rồi bo thành TRÒN. [gradient] != null → nền gradient;
     * null → nền Rarity.paint(level). Lỗi tải/giải mã → null.
     */
    fun itemIconBitmap(ctx: Context, iconUrl: String, level: String, size: Int = 256): Bitmap? {
        val url = iconUrl.trim()
        if (url.isBlank()) return null
        val bmp = downloadIcon(ctx, url, level, null) ?: return null
        // downloadIcon always returns 192 px, so the default size 256 is always rescaled. Only
        // size 192 is returned unchanged.
        if (bmp.width == size) return bmp
        return Bitmap.createScaledBitmap(bmp, size, size, true)
    }

    private fun downloadIcon(ctx: Context, url: String, level: String, gradient: IntArray? = null): Bitmap? {
        if (url.isBlank()) return null
        return runCatching {
            // A derived client with a 6 s limit on the whole call, so a slow icon cannot hold up
            // the notification for long.
            val c = ctx.ptg.api.client.newBuilder()
                .callTimeout(6, TimeUnit.SECONDS).build()
            val req = Request.Builder().url(url).build()
            // execute() blocks. A network error, or a call on the main thread, throws inside
            // runCatching and ends as null. use closes the response on every path.
            c.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@runCatching null
                val bytes = r.body?.bytes() ?: return@runCatching null
                // A body that cannot be decoded returns null. The icon is always rendered at 192
                // px.
                circle(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null, 192, level, gradient)
            }
        }.getOrNull()
    }

    /** Bo thành hình tròn: backdrop tròn → icon scale fit giữa → cắt theo mặt nạ tròn.
     *  [gradient] != null → gradient dọc; null → Rarity.paint(level). */
    private fun circle(bmp: Bitmap, size: Int, level: String, gradient: IntArray? = null): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        val bg = if (gradient != null) Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, size.toFloat(), gradient,
                null, Shader.TileMode.CLAMP)
        } else Rarity.paint(level, size.toFloat())
        cv.drawCircle(size / 2f, size / 2f, size / 2f, bg)   // backdrop tròn phủ kín
        // Icon nổi giữa: có gradient lề 16%, còn lại 20%.
        val pad = size * if (gradient != null) 0.16f else 0.2f
        val dst = Rect(pad.toInt(), pad.toInt(), (size - pad).toInt(), (size - pad).toInt())
        cv.drawBitmap(bmp, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // Giữ phần trong hình tròn (DST_IN với mặt nạ tròn).
        val mask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(mask).drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG))
        // DST_IN keeps the drawn pixels only where the mask is opaque. Anything outside the circle
        // becomes transparent.
        cv.drawBitmap(mask, 0f, 0f, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
        return out
    }

    /** Nền gradient cho type đặc biệt; null = dùng backdrop Rarity. */
    private fun specialBg(type: String, bg: String?): IntArray? = when (type) {
        "weather", "weather_early" -> {
            // trên cố định · dưới = pha 75% sang màu `bg` (mặc định nếu `bg` không đọc được).
            val sky = 0xFF27306B.toInt()
            // A null, blank or unparsable `bg` falls back to the default bottom colour.
            val night = runCatching { Color.parseColor(bg?.trim().orEmpty()) }.getOrElse { 0xFF7FB6FF.toInt() }
            intArrayOf(sky, ColorUtils.blendARGB(sky, night, 0.75f))
        }
        "gift_new", "gift_redeemed" -> intArrayOf(0xFFFFD67A.toInt(), 0xFFFF9E6B.toInt())
        else -> null
    }

    /** Icon + badge nhỏ logo app (góc phải-dưới) — vẫn nhận ra là PTG khi kéo xuống. */
    private fun withAppBadge(ctx: Context, item: Bitmap): Bitmap {
        val s = item.width
        val out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // With s = 192, the item is shrunk to 180.48 px at the top-left, which leaves room for the
        // badge.
        val slot = s - (s * 0.06f)
        cv.drawBitmap(item, null, RectF(0f, 0f, slot, slot), p)
        // Badge tròn trắng + logo app, ghé sát góc phải-dưới.
        val badge = (s * 0.5f).toInt().toFloat()
        val r = badge / 2f
        val cx = s - r; val cy = s - r
        p.color = Color.WHITE
        cv.drawCircle(cx, cy, r, p)
        // A margin of 3% of s on each side: 96 - 11.52 gives an 84 px logo inside a white ring of
        // about 6 px.
        val logo = appLogo(ctx, (badge - s * 0.03f * 2).toInt())
        cv.drawBitmap(logo, cx - logo.width / 2f, cy - logo.height / 2f, p)
        return out
    }

    /**
     * Dựng + hiện 1 thông báo từ FCM data. Bỏ qua báo khẩn không có type hoặc type "seed",
     * khi thiếu quyền POST_NOTIFICATIONS hoặc thông báo bị tắt.
     */
    fun showFromData(ctx: Context, d: Map<String, String>) {
        val type = d["type"].orEmpty()
        // An urgent payload with an empty type or "seed" is dropped before any permission check or
        // download.
        if (isUrgentPayload(d) && (type.isEmpty() || type == "seed")) return
        if (!canPost(ctx)) return
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
        val title = d["title"].orEmpty().ifBlank { "PTG VN" }
        val body = d["body"].orEmpty()
        // The link comes from path, then click_action, then url, and falls back to "/app/".
        val url = d["path"] ?: d["click_action"] ?: d["url"] ?: "/app/"

        val icon = downloadIcon(ctx, d["icon_url"].orEmpty(), d["level"].orEmpty(), specialBg(type, d["bg"]))

        // Icon item (đã bo tròn) + badge logo app; thiếu icon → logo app làm ảnh chính.
        val largeIcon = icon?.let { withAppBadge(ctx, it) } ?: runCatching { appLogo(ctx, 192) }.getOrNull()

        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("ptg_url", url)
            putExtra("ptg_type", type)
        }
        // The id is built from type, item, slot_start, message_id and title, and absent keys join
        // as "null". The same combination replaces the earlier notification instead of stacking.
        val notifId = listOf(type, d["item"], d["slot_start"], d["message_id"], title)
            .joinToString(":").hashCode()
        // The request code equals the notification id, so each notification keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the id repeats. Android 12+
        // requires FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pi = PendingIntent.getActivity(ctx, notifId, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = channelFor(ctx, type)
        val b = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_ptg)
            .setColor(0xFF7C6EE6.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setLargeIcon(largeIcon)
            .setContentIntent(pi)
            .setAutoCancel(true)       // mỗi thông báo tự bỏ khi bấm
            .setPriority(NotificationCompat.PRIORITY_HIGH)   // heads-up
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            // Gộp theo channel.
            .setGroup("ptg_$channelId")
            .setNumber(0)
        val notification = b.build()
        // Errors from notify are swallowed.
        runCatching { NotificationManagerCompat.from(ctx).notify(notifId, notification) }
    }
}
