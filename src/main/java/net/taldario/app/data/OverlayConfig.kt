package net.taldario.app.data

import org.json.JSONObject

/**
 * Config overlay ⭐. Giá trị lạ khi đọc được đưa về mặc định an toàn:
 * theme lạ → 'dark', size lạ → 'm'.
 */
data class OverlayConfig(
    val style: String = "row",      // 'row' | 'stack'
    val size: String = "m",         // 's' | 'm' | 'l'
    val max: Int = 12,
    val timer: Boolean = true,
    val stock: Boolean = true,
    val rarity: Boolean = true,
    val pos: String = "island",
    val theme: String = "dark",
) {
    /** Chỉ vẽ stock khi mode row. */
    val showStock: Boolean get() = stock && style == "row"
    /** Kích thước icon (dp) theo size s/m/l: 24/32/40dp. */
    val iconDp: Int get() = when (size) { "s" -> 24; "m" -> 32; else -> 40 }
    /** JSON theo thứ tự {style,size,max,timer,stock,rarity,pos,theme}; pos luôn ghi 'island'. */
    fun toJson(): JSONObject = JSONObject()
        .put("style", style).put("size", size).put("max", max)
        .put("timer", timer).put("stock", stock).put("rarity", rarity)
        .put("pos", "island").put("theme", theme)

    companion object {
        /** 11 theme whitelist. */
        val THEMES = setOf("dark", "light", "brand", "ocean", "mint", "sunset", "rose", "forest", "graphite", "sand", "glass")

        /** null → defaults. Parse fail → defaults (không crash). */
        fun fromJson(s: String?): OverlayConfig {
            // Null and unparsable text both yield defaults; null is parsed as an empty object.
            val j = runCatching { JSONObject(s ?: "{}") }.getOrNull() ?: return OverlayConfig()
            return fromJson(j)
        }

        // max and pos are fixed whatever the input; stock is forced false in stack mode, matching
        // showStock.
        fun fromJson(j: JSONObject): OverlayConfig {
            // Any style other than "stack", including a missing one, becomes row.
            val style = if (j.optString("style") == "stack") "stack" else "row"
            // Size is limited to s, m or l here, so iconDp's fallback branch only sees l for
            // parsed configs.
            return OverlayConfig(
                style = style,
                size = j.optString("size").let { if (it == "s" || it == "l" || it == "m") it else "m" },
                max = 12, // luôn 12
                timer = j.optBoolean("timer", true),
                stock = style == "row" && j.optBoolean("stock", true),
                rarity = j.optBoolean("rarity", true),
                pos = "island",
                theme = j.optString("theme").let { if (it in THEMES) it else "dark" },
            )
        }
    }
}
