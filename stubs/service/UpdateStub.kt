// Stands in for the update host https://updates.example that update/NxUpdate.kt reads: /apk/latest.json
// (version_code, version_name, apk, size, sha256, the shape NxUpdate.parse accepts) and the APK it names.
// The releases are the files <version_code>_<version_name>.apk in the folder the setting `updates` names
// (default target/nx-updates); the newest code is the latest release.
package help.nacodex.stubs

import org.json.JSONObject
import java.io.File

class UpdateStub(private val s: StubSettings) {
    private class Release(val code: Int, val name: String, val file: File) {
        val path get() = "/apk/Nacodex_${name.replace(".", "")}.apk"
    }

    private fun latest(): Release? = s.dir("updates", "target/nx-updates").listFiles().orEmpty().mapNotNull { f ->
        NAME.matchEntire(f.name)?.let { Release(it.groupValues[1].toInt(), it.groupValues[2], f) }
    }.maxByOrNull { it.code }

    fun handle(r: Req): Resp {
        val rel = latest()
        return when {
            r.method != "GET" || rel == null -> Resp(404, "text/plain", ByteArray(0))
            r.path == "/apk/latest.json" -> json(JSONObject().put("version_code", rel.code).put("version_name", rel.name)
                .put("apk", rel.path).put("size", rel.file.length()).put("sha256", hex(sha256(rel.file.readBytes()))))
            r.path == rel.path -> Resp(200, "application/vnd.android.package-archive", rel.file.readBytes())
            else -> Resp(404, "text/plain", ByteArray(0))
        }
    }

    private companion object {
        val NAME = Regex("^([0-9]{1,9})_([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\.apk$")
    }
}
