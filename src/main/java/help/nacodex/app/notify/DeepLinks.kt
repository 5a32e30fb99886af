package help.nacodex.app.notify

import android.net.Uri

/**
 * Custom-scheme deep links:
 *
 *  - `nacodexhelp://order/{id}`
 *  - `nacodexhelp://contribution/{id}`
 *  - `nacodexhelp://admin-order/{id}`
 *  - `nacodexhelp://admin-queue/{id}`
 *  - `nacodexhelp://admin-contribution/{id}`
 *  - `nacodexhelp://rewards/{id}`
 */
object DeepLinks {
    const val SCHEME = "nacodexhelp"
    const val HOST_ORDER = "order"
    const val HOST_CONTRIBUTION = "contribution"
    const val HOST_ADMIN_ORDER = "admin-order"
    const val HOST_ADMIN_QUEUE = "admin-queue"
    const val HOST_ADMIN_CONTRIBUTION = "admin-contribution"
    const val HOST_REWARDS = "rewards"
    /** Schema guard: bound id length. Ids are ids, not text. */
    private const val MAX_ID = 128

    fun order(id: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(HOST_ORDER).appendPath(id).build()

    fun contribution(id: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(HOST_CONTRIBUTION).appendPath(id).build()

    fun adminOrder(id: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(HOST_ADMIN_ORDER).appendPath(id).build()

    fun adminQueue(id: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(HOST_ADMIN_QUEUE).appendPath(id).build()

    fun adminContribution(id: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(HOST_ADMIN_CONTRIBUTION).appendPath(id).build()

    /** A Rewards deep link; a blank [id] becomes "latest". */
    fun rewards(id: String): Uri =
        Uri.Builder().scheme(SCHEME).authority(HOST_REWARDS).appendPath(id.takeIf { it.isNotBlank() } ?: "latest").build()

    /** The target named by a link, if it is one of ours. */
    data class Target(val kind: Kind, val id: String)
    enum class Kind { ORDER, CONTRIBUTION, ADMIN_ORDER, ADMIN_QUEUE, ADMIN_CONTRIBUTION, REWARDS }

    fun parse(uri: Uri?): Target? {
        if (uri == null || uri.scheme != SCHEME) return null
        val id = uri.pathSegments?.firstOrNull()?.trim() ?: return null
        // The id is untrusted input: bound its length and reject control chars.
        if (id.isEmpty() || id.length > MAX_ID || id.any { it.isISOControl() }) return null
        return when (uri.host ?: return null) {
            HOST_ORDER -> Target(Kind.ORDER, id)
            HOST_CONTRIBUTION -> Target(Kind.CONTRIBUTION, id)
            HOST_ADMIN_ORDER -> Target(Kind.ADMIN_ORDER, id)
            HOST_ADMIN_QUEUE -> Target(Kind.ADMIN_QUEUE, id)
            HOST_ADMIN_CONTRIBUTION -> Target(Kind.ADMIN_CONTRIBUTION, id)
            HOST_REWARDS -> Target(Kind.REWARDS, id)
            else -> null
        }
    }
}
