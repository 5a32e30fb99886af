/*
 * Passes shared text through the cache. put writes it to a file named by a fresh random id, and
 * take reads that file once and deletes it.
 */
package help.nacodex.app.flow

import android.content.Context
import java.io.File
import java.util.UUID

// Shared text is kept in the cache and taken by its id once
object SharedTexts {

    private fun dir(ctx: Context) = File(ctx.cacheDir, "shared")

    /**
     * The limit counts encoded bytes, not characters.
     */
    fun tooLarge(text: String) = text.toByteArray().size > ContributeFlow.MAX_FILE_BYTES

    fun put(ctx: Context, text: String): String? = try {
        val d = dir(ctx)
        d.mkdirs()
        // Delete earlier shares
        d.listFiles()?.forEach { it.delete() }
        val id = UUID.randomUUID().toString()
        File(d, "$id.txt").writeText(text)
        id
    } catch (e: Exception) {
        null
    }

    // Taken once, then cleaned up
    fun take(ctx: Context, id: String): String? = try {
        // Only letters, digits and hyphens are allowed, so the id cannot point outside the folder.
        if (!id.matches(Regex("[A-Za-z0-9-]{1,64}"))) null
        else {
            val f = File(dir(ctx), "$id.txt")
            if (!f.isFile) null
            else {
                val text = f.readText()
                f.delete()
                text
            }
        }
    } catch (e: Exception) {
        null
    }
}
