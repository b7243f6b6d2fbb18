/*
 * Stores widget settings and converts them to and from JSON. Parsing keeps only known themes and
 * keys that are present, and takes the rest from the defaults or a supplied base.
 */
package net.taldario.app.data

import org.json.JSONObject

/**
 * Widget settings, serialisable to and from JSON.
 */
data class WidgetConfig(
    val theme: String = "auto",     // one of THEMES
    val stock: Boolean = true,
    val rarity: Boolean = true,
    val weather: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("theme", theme)
        .put("stock", stock)
        .put("rarity", rarity)
        .put("weather", weather)

    companion object {
        val THEMES = setOf("auto", "light", "dark", "brand", "ocean", "mint", "sunset", "rose", "forest", "graphite", "sand", "glass")

        // Unparsable input falls back to the defaults.
        fun fromJson(s: String?): WidgetConfig {
            // A null string parses as "{}", which gives all defaults.
            return fromJson(runCatching { JSONObject(s ?: "{}") }.getOrNull() ?: return WidgetConfig())
        }

        fun fromJson(j: JSONObject, base: WidgetConfig = WidgetConfig()): WidgetConfig = WidgetConfig(
            theme = j.optString("theme").takeIf { it in THEMES } ?: base.theme,
            stock = if (j.has("stock")) j.optBoolean("stock") else base.stock,
            rarity = if (j.has("rarity")) j.optBoolean("rarity") else base.rarity,
            weather = if (j.has("weather")) j.optBoolean("weather") else base.weather,
        )
    }
}
