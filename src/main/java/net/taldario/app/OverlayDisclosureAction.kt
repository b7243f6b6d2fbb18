package net.taldario.app

/** Bound callback that passes the new state to [MainActivity.onOverlayDisclosure]. */
internal class OverlayDisclosureAction(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Forwards the flag as given, whether true or false.
        receiver.onOverlayDisclosure(value)
    }
}
