/*
 * Keeps app settings in one private SharedPreferences file and exposes each one as a typed
 * property whose getter reads the file and whose setter writes it, so the object caches nothing.
 * Setters that call apply return at once and write to disk in the background. Those that call
 * commit (shop watch, overlay state and config, widget config, urgent-alert data) block until the
 * write finishes. Composite values are stored as strings: overlay positions as "x,y", slot keys
 * joined by 0x1F, and configs as JSON. migrate upgrades stored configs once, whenever the stored
 * schema number is below SETTINGS_SCHEMA.
 */
package net.taldario.app.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

class Prefs(ctx: Context) {

    // 只持有 Application Context，不持有调用方 Context 的引用。
    private val appCtx: Context = ctx.applicationContext

    private val sp: SharedPreferences =
        appCtx.getSharedPreferences("ptg_prefs", Context.MODE_PRIVATE)

    /**
     * 设备标识：首次读取时统一包装成 aid-* 并保存，之后直接返回已保存的值。
     * Android ID 不合格时改用随机 UUID。
     */
    val deviceId: String
        get() {
            // A saved id is reused only if it has the aid- prefix and is 12 to 64 characters long,
            // where 12 is the prefix plus the 8-character minimum. Any other saved value is
            // replaced.
            val saved = sp.getString("device_id", null)
            if (saved != null && saved.startsWith("aid-") && saved.length in 12..64) return saved
            // runCatching turns an exception from the settings lookup into null. The null becomes
            // an empty string, which fails the pattern check below.
            val raw = runCatching {
                Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()?.trim().orEmpty()
            // Only 8 to 64 ASCII letters and digits are accepted. Otherwise the fallback is a
            // random UUID with its hyphens removed, which gives 32 hex characters.
            val safeRaw = raw.takeIf { it.matches(Regex("^[A-Za-z0-9]{8,64}$")) }
                ?: UUID.randomUUID().toString().replace("-", "").take(32)
            // A 64-character Android ID gives 68 characters with the prefix, so take(64) cuts the
            // result back to the length the check above allows.
            val id = ("aid-" + safeRaw).take(64)
            sp.edit().putString("device_id", id).apply()
            return id
        }

    /**
     * Returns an empty string, not null, when no account has been stored.
     */
    var accountId: String
        get() = sp.getString("account_id", "") ?: ""
        set(v) = sp.edit().putString("account_id", v).apply()

    var loggedIn: Boolean
        get() = sp.getBoolean("logged_in", false)
        set(v) = sp.edit().putBoolean("logged_in", v).apply()

    var lastVersionCode: Int
        get() = sp.getInt("last_version_code", 0)
        set(v) = sp.edit().putInt("last_version_code", v).apply()

    // 商店监视的上次记录；commit 同步写入。
    var lastShopWatch: String?
        get() = sp.getString("last_shop_watch", null)
        set(v) { sp.edit().putString("last_shop_watch", v).commit() }

    // 墙钟毫秒，0=未设置；commit 同步写入。
    var overlayBeatWall: Long
        get() = sp.getLong("overlay_beat_wall", 0L)
        set(v) { sp.edit().putLong("overlay_beat_wall", v).commit() }

    // 悬浮窗运行状态；commit 同步写入。
    var overlayRunning: Boolean
        get() = sp.getBoolean("overlay_running", false)
        set(v) { sp.edit().putBoolean("overlay_running", v).commit() }

    // 悬浮窗：总开关 / 声明同意 / 坐标 / 配置(JSON)
    var overlayEnabled: Boolean
        get() = sp.getBoolean("overlay_enabled", false)
        set(v) = sp.edit().putBoolean("overlay_enabled", v).apply()

    var overlayDisclosureAccepted: Boolean
        get() = sp.getBoolean("overlay_disclosure", false)
        set(v) = sp.edit().putBoolean("overlay_disclosure", v).apply()

    /** 横竖两方向各存一格（x,y 屏幕比例 0~1），port=竖 / land=横。 */
    fun overlayPos(landscape: Boolean): Pair<Float, Float>? {
        val s = sp.getString(if (landscape) "overlay_pos_land" else "overlay_pos_port", null) ?: return null
        // Parts that do not parse are dropped. "0.25,0.8" gives two numbers, but "0.5,abc" gives
        // only one, so the size check below rejects it.
        val n = s.split(',').mapNotNull { it.toFloatOrNull() }
        // Both numbers must be in 0..1. The string "1.2,0.3" returns null, just like a missing
        // entry.
        return if (n.size == 2 && n.all { it in 0f..1f }) Pair(n[0], n[1]) else null
    }

    fun setOverlayPos(landscape: Boolean, p: Pair<Float, Float>?) {
        val key = if (landscape) "overlay_pos_land" else "overlay_pos_port"
        // Passing null removes the key. That orientation then reads as unset, and overlayCustomPos
        // becomes false once both orientations are unset.
        sp.edit().let { if (p == null) it.remove(key) else it.putString(key, "${p.first},${p.second}") }.apply()
    }

    // 任一方向存有坐标即视为已自定义位置。
    val overlayCustomPos: Boolean
        get() = overlayPos(false) != null || overlayPos(true) != null

    /**
     * The stored JSON is parsed again on every read. fromJson is given null when nothing is
     * stored.
     */
    var overlayConfig: OverlayConfig
        get() = OverlayConfig.fromJson(sp.getString("overlay_config", null))
        set(v) { sp.edit().putString("overlay_config", v.toJson().toString()).commit() }

    // 桌面小部件配置，JSON 存储。
    var widgetConfig: WidgetConfig
        get() = WidgetConfig.fromJson(sp.getString("widget_config", null))
        set(v) { sp.edit().putString("widget_config", v.toJson().toString()).commit() }

    // 推送 ack 时间戳
    var pushAckAt: Long
        get() = sp.getLong("push_ack_at", 0L)
        set(v) = sp.edit().putLong("push_ack_at", v).apply()

    // 上次注册的推送 token
    var lastRegisteredToken: String?
        get() = sp.getString("registered_push_token", null)
        set(v) = sp.edit().putString("registered_push_token", v).apply()

    // 待注册的推送 token
    var pendingPushToken: String?
        get() = sp.getString("pending_push_token", null)
        set(v) = sp.edit().putString("pending_push_token", v).apply()

    // 推送与紧急提醒的音效 id，空白时回退默认值。
    var pushSoundId: String
        get() = sp.getString("sound_push_id", "push_soft").orEmpty().ifBlank { "push_soft" }
        set(v) = sp.edit().putString("sound_push_id", v).apply()

    var urgentSoundId: String
        get() = sp.getString("sound_urgent_id", "urgent_siren").orEmpty().ifBlank { "urgent_siren" }
        set(v) = sp.edit().putString("sound_urgent_id", v).apply()

    // 紧急提醒条目（JSON）；commit 同步写入。
    var urgentItemsJson: String?
        get() = sp.getString("urgent_items_json", null)
        set(v) { sp.edit().putString("urgent_items_json", v).commit() }

    // 紧急提醒结束时间(ms)，0=无。
    var urgentEndsAtMs: Long
        get() = sp.getLong("urgent_ends_at_ms", 0L)
        set(v) { sp.edit().putLong("urgent_ends_at_ms", v).commit() }

    // 紧急提醒主题 id，空白时回退默认 rose。
    var urgentThemeId: String
        get() = sp.getString("urgent_theme_id", "rose").orEmpty().ifBlank { "rose" }
        set(v) = sp.edit().putString("urgent_theme_id", v).apply()

    // 紧急提醒槽位 key：以 0x1F 分隔存储，去掉空白项并去重。
    var urgentSlotKeys: Set<String>
        get() = sp.getString("urgent_slot_keys", null)?.split('\u001F')
            ?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
        set(v) {
            // Items are trimmed before the set is built, so " a" and "a" collapse into one entry.
            // Blank items are never stored.
            sp.edit().putString(
                "urgent_slot_keys", v.map { it.trim() }.filter { it.isNotEmpty() }.toSet().joinToString("\u001F")
            ).commit()
        }
    var urgentEnabled: Boolean
        get() = sp.getBoolean("urgent_enabled", false)
        set(v) { sp.edit().putBoolean("urgent_enabled", v).commit() }

    companion object {
        /**
         * This is the current settings schema. A store with no schema key is treated as version 1.
         */
        const val SETTINGS_SCHEMA = 2
        private const val KEY_SCHEMA = "settings_schema"
    }

    // 设置结构一次性迁移：旧版配置经 fromJson/toJson 重新写入。
    fun migrate() {
        // A missing key reads as 1, so fresh installs run this once as well. With no configs
        // stored, only the schema number is written.
        val schema = sp.getInt(KEY_SCHEMA, 1)
        if (schema >= SETTINGS_SCHEMA) return
        val e = sp.edit()
        // Each stored config goes through its fromJson and then toJson, so it is saved again in
        // the format toJson produces.
        if (schema < 2) {
            sp.getString("overlay_config", null)?.let { json ->
                e.putString("overlay_config", OverlayConfig.fromJson(json).toJson().toString())
            }
            sp.getString("widget_config", null)?.let { json ->
                e.putString("widget_config", WidgetConfig.fromJson(json).toJson().toString())
            }
        }
        // The rewritten configs and the new schema number share one editor, so a single apply
        // stores them all together.
        e.putInt(KEY_SCHEMA, SETTINGS_SCHEMA).apply()
    }
}
