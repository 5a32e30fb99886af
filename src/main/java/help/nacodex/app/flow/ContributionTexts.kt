package help.nacodex.app.flow

import android.content.Context
import java.io.File

/**
 * The bodies of the user's contributed files, stored locally and keyed by id.
 */
object ContributionTexts {
    private fun file(ctx: Context, id: String): File {
        val safe = id.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
        val dir = File(ctx.filesDir, "contributions").apply { mkdirs() }
        return File(dir, "$safe.md")
    }

    fun save(ctx: Context, id: String, text: String) {
        try { file(ctx, id).writeText(text, Charsets.UTF_8) } catch (_: Exception) {}
    }

    fun get(ctx: Context, id: String): String? = try {
        file(ctx, id).takeIf { it.isFile }?.readText(Charsets.UTF_8)
    } catch (_: Exception) { null }

    /** Deletes every file in the contributions folder. */
    fun clear(ctx: Context) {
        File(ctx.filesDir, "contributions").listFiles()?.forEach { it.delete() }
    }
}
