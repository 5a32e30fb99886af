package help.nacodex.app.repo

/**
 * Holds the outcome of the last GitHub return until a screen reads it.
 */
object GithubPending {

    @Volatile private var pending: String? = null
    @Volatile private var failed = false

    fun set(id: String) { pending = id; failed = false }

    /**
     * The return arrived but was marked as failed.
     */
    fun fail() { pending = null; failed = true }

    fun peek(): String? = pending
    fun clear() { pending = null; failed = false }

    /** Read once, whichever screen happens to be looking. */
    fun takeFailed(): Boolean = failed.also { failed = false }
}
