// Stands in for the GitHub connection, repository and admin routes of https://service.example/app
// (net/LiveGateway.kt); the rest of the service is ServiceStub.kt.
package help.nacodex.stubs

import java.io.File
import org.json.JSONObject

/** The routes of this file, or null. */
internal fun ServiceStub.more(r: Req): Resp? = null

/** A repository order's folder and file count. */
internal fun ServiceStub.repoOrder(u: ServiceStub.User, src: JSONObject): Pair<File, Int> = fail(400, "invalid_source")
