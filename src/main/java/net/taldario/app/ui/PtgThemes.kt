package net.taldario.app.ui

/** Built-in themes, keyed by [PtgTheme.key]. */
object PtgThemes {
    /**
     * Hex colour literals with alpha at 0x80 or above don't fit in Int, so rows are written as
     * Long and toInt() keeps the low 32 bits as ARGB. For example, 0xFF26233A becomes a negative
     * Int. The default stroke of 0 is fully transparent.
     */
    private fun t(
        key: String, bgTop: Long, bgBottom: Long, text: Long, sub: Long, accent: Long, chip: Long,
        skel: Long, ring: Long, badgeBg: Long, badgeText: Long, stroke: Long = 0L,
    ) = PtgTheme(key, bgTop.toInt(), bgBottom.toInt(), text.toInt(), sub.toInt(), accent.toInt(), chip.toInt(),
        skel.toInt(), ring.toInt(), badgeBg.toInt(), badgeText.toInt(), stroke.toInt())

    /**
     * Rows with ten colours leave stroke at its transparent default. associateBy keeps the last row
     * for a repeated key.
     */
    val ALL: Map<String, PtgTheme> = listOf(
        //                  key        bgTop        bgBottom     text         sub          accent       chip         skel         ring         badgeBg      badgeText    stroke
        t("dark",     0xFF26233A, 0xFF14121D, 0xFFFFFFFF, 0xFFCFCBE0, 0xFFC9C0FF, 0x1FFFFFFF, 0x2EFFFFFF, 0xFF4D4868, 0xFFC9C0FF, 0xFF1B1830),
        t("light",    0xFFF8F6FF, 0xFFEAE5FF, 0xFF1C1A29, 0xFF4B4862, 0xFF5B4BD6, 0x1F5B4BD6, 0x1F5B4BD6, 0xFFCFC6FF, 0xFF5B4BD6, 0xFFFFFFFF, 0x1F000000),
        t("brand",    0xFF7562EA, 0xFF4A36BE, 0xFFFFFFFF, 0xFFF4F2FF, 0xFFFFFFFF, 0x2EFFFFFF, 0x3DFFFFFF, 0xFFA99CFF, 0xFFFFFFFF, 0xFF4A36BE),
        t("ocean",    0xFF1F4E79, 0xFF0E2A47, 0xFFFFFFFF, 0xFFD3E6F8, 0xFF8FD3FF, 0x24FFFFFF, 0x33FFFFFF, 0xFF3F75A8, 0xFF8FD3FF, 0xFF0E2A47),
        t("mint",     0xFFE6F9F1, 0xFFCDEFE1, 0xFF0E2B22, 0xFF2C5547, 0xFF08694B, 0x1F08694B, 0x1F08694B, 0xFF9ED9C1, 0xFF08694B, 0xFFFFFFFF, 0x1A000000),
        t("sunset",   0xFFFFEBDD, 0xFFFFD5C6, 0xFF3A1C12, 0xFF6A3F31, 0xFFB23F14, 0x1FB23F14, 0x1FB23F14, 0xFFFFBEA3, 0xFFB23F14, 0xFFFFFFFF, 0x1A000000),
        t("rose",     0xFF7A2348, 0xFF3D0F24, 0xFFFFFFFF, 0xFFF7D4E3, 0xFFFFB3D1, 0x24FFFFFF, 0x33FFFFFF, 0xFFA8476F, 0xFFFFB3D1, 0xFF3D0F24),
        t("forest",   0xFF1F4D3A, 0xFF0D261C, 0xFFFFFFFF, 0xFFCFEBDD, 0xFF8FE3B6, 0x24FFFFFF, 0x33FFFFFF, 0xFF3E7A5F, 0xFF8FE3B6, 0xFF0D261C),
        t("graphite", 0xFF3A3D44, 0xFF1C1E22, 0xFFFFFFFF, 0xFFD4D7DD, 0xFFFFD166, 0x24FFFFFF, 0x33FFFFFF, 0xFF5E626B, 0xFFFFD166, 0xFF1C1E22),
        t("sand",     0xFFFBF4E4, 0xFFF0E2C2, 0xFF2E2414, 0xFF5E4E33, 0xFF8A5A00, 0x1F8A5A00, 0x1F8A5A00, 0xFFE2C98F, 0xFF8A5A00, 0xFFFFFFFF, 0x1A000000),
        t("glass",    0xB3221F30, 0xCC100E18, 0xFFFFFFFF, 0xE6FFFFFF, 0xFFE2DCFF, 0x2EFFFFFF, 0x3DFFFFFF, 0x66FFFFFF, 0xFFFFFFFF, 0xFF1B1830, 0x66FFFFFF),
    ).associateBy { it.key }

    /**
     * An unknown key falls back to "dark". getValue cannot throw while "dark" stays in the list.
     */
    fun of(key: String): PtgTheme = ALL[key] ?: ALL.getValue("dark")
}
