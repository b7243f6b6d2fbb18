/*
 * Holds a fixed list of alarm colour specs and turns a stored id into one of them, so a missing or
 * stale id still yields a usable theme.
 */
package net.taldario.app.push

object UrgentTheme {
    /**
     * Every colour field is an Int. The toInt() calls are needed because hex literals such as
     * 0xFFE11D48 exceed Int.MAX_VALUE and are typed Long; toInt keeps the same 32 bits as a
     * negative Int.
     */
    data class Spec(
        val id: String,
        val label: String,
        val bg: Int,
        val card: Int,
        val accent: Int,
        val text: Int,
        val muted: Int,
        val button: Int,
        val buttonText: Int,
    )

    /**
     * byId scans this list front to back, so the first spec with a matching id wins. Its fallback
     * first { it.id == "rose" } can only succeed because "rose" is listed here; removing that
     * entry would make unknown ids throw NoSuchElementException.
     */
    val all: List<Spec> =
        listOf(
            Spec("rose", "Hồng", 0xFFFFE8EE.toInt(), 0xFFFFFFFF.toInt(), 0xFFE11D48.toInt(), 0xFF1F0A12.toInt(), 0xFF7A3A4E.toInt(), 0xFFE11D48.toInt(), 0xFFFFFFFF.toInt()),
            Spec("peach", "Cam", 0xFFFFE8D6.toInt(), 0xFFFFFFFF.toInt(), 0xFFEA580C.toInt(), 0xFF1C0F08.toInt(), 0xFF8A4B22.toInt(), 0xFFEA580C.toInt(), 0xFFFFFFFF.toInt()),
            Spec("mint", "Xanh lá", 0xFFD9F7E8.toInt(), 0xFFFFFFFF.toInt(), 0xFF059669.toInt(), 0xFF06281C.toInt(), 0xFF2F6B52.toInt(), 0xFF059669.toInt(), 0xFFFFFFFF.toInt()),
            Spec("lavender", "Tím", 0xFFE8E0FF.toInt(), 0xFFFFFFFF.toInt(), 0xFF6D28D9.toInt(), 0xFF1A0F33.toInt(), 0xFF5B4580.toInt(), 0xFF6D28D9.toInt(), 0xFFFFFFFF.toInt()),
            Spec("sky", "Xanh trời", 0xFFD6EBFF.toInt(), 0xFFFFFFFF.toInt(), 0xFF0284C7.toInt(), 0xFF0A1F33.toInt(), 0xFF355F80.toInt(), 0xFF0284C7.toInt(), 0xFFFFFFFF.toInt()),
            Spec("midnight", "Đêm", 0xFF0F0F14.toInt(), 0xFF1C1C22.toInt(), 0xFFFF2D55.toInt(), 0xFFF5F5F7.toInt(), 0xFFAEAEB2.toInt(), 0xFFFF2D55.toInt(), 0xFFFFFFFF.toInt()),
        )

    // Unknown ids fall back to the "rose" theme.
    fun byId(id: String) = all.firstOrNull { it.id == id } ?: all.first { it.id == "rose" }
}
