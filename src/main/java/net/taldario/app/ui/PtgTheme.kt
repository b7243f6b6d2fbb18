/*
 * Carries one named colour palette as Int fields and derives isLight from the key.
 */
package net.taldario.app.ui

class PtgTheme(
    val key: String,
    val bgTop: Int,
    val bgBottom: Int,
    val text: Int,
    val sub: Int,
    val accent: Int,
    val chip: Int,
    val skel: Int,
    val ring: Int,
    val badgeBg: Int,
    val badgeText: Int,
    val stroke: Int,
) {
    /**
     * Only these four keys give true; every other key, including unknown ones, gives false.
     */
    val isLight: Boolean get() = key == "light" || key == "mint" || key == "sunset" || key == "sand"
}
