package net.taldario.app

/** Bound callback that calls [MainActivity.retryLoad]. */
internal class RetryLoadAction(private val receiver: MainActivity) : () -> Unit {
    /**
     * Holds the activity strongly for as long as this callback lives.
     */
    override fun invoke() {
        receiver.retryLoad()
    }
}
