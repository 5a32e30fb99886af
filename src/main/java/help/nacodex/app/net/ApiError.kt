/*
 * Describes a failed API call as a kind plus an optional HTTP status, server code, detail text and
 * raw body. Factory functions fill these in for transport, parse, configuration and 501 failures.
 */
package help.nacodex.app.net

data class ApiError(
    val kind: Kind,
    val httpStatus: Int = 0,
    val code: String = "",
    val detail: String = "",
    val raw: String? = null,
) {
    /** True when the server route is not available yet. */
    val isNotAvailable: Boolean get() = kind == Kind.NOT_AVAILABLE
    /**
     * Gives Java callers a method form of the property, and the JvmName keeps it from clashing
     * with the property getter's JVM name.
     */
    @JvmName("isNotAvailableFn") fun isNotAvailable(): Boolean = isNotAvailable

    enum class Kind {
        NOT_AVAILABLE, // 501 not_implemented
        UNAUTHORIZED,
        NOT_WHITELISTED,
        FORBIDDEN,
        BAD_REQUEST,
        NOT_FOUND,
        RATE_LIMITED,
        SERVER,
        NETWORK, // transport failure
        PARSE, // response couldn't be parsed
        NOT_CONFIGURED,
    }

    companion object {
        fun network(detail: String) = ApiError(Kind.NETWORK, detail = detail)
        fun parse(detail: String) = ApiError(Kind.PARSE, detail = detail)
        fun notConfigured(code: String) = ApiError(Kind.NOT_CONFIGURED, code = code)
        /**
         * The route goes into detail, and the status and code mirror a 501 not_implemented reply.
         */
        fun notAvailable(route: String) =
            ApiError(Kind.NOT_AVAILABLE, httpStatus = 501, code = "not_implemented", detail = route)
    }
}
