/*
 * Keeps the contribution wizard's state in mutable singleton fields, saves those fields to shared
 * preferences as one JSON string, and keeps the draft body in a file. setFile, clearFile and reset
 * each change the fields and then call save, so the stored copy follows every change. After the
 * process restarts, restore must run before the fields are read.
 */
package help.nacodex.app.flow

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * State of the contribution wizard, kept across navigation and persisted
 * in shared preferences. The draft text itself lives in a file.
 */
object ContributeFlow {
    // Wizard step, 1..4
    var step: Int = 1
    var topic: String = ""
    var fileName: String = ""
    var source: String = ""
    var note: String = ""
    var hasFile: Boolean = false

    const val MAX_FILE_BYTES = 1_000_000
    const val MAX_NOTE = 500

    private const val FILE = "nx_contribute"
    private const val STATE_KEY = "state"

    private fun dir(ctx: Context): File = File(ctx.filesDir, "contribute").apply { mkdirs() }
    private fun draftFile(ctx: Context): File = File(dir(ctx), "draft.md")

    /** Draft text read from its file, or null when there is none or it can't be read. */
    fun text(ctx: Context): String? = try {
        // The text is read only when the flag and the file agree, so a leftover file with hasFile
        // false yields null.
        draftFile(ctx).takeIf { hasFile && it.isFile }?.readText(Charsets.UTF_8)
    } catch (_: Exception) { null }

    fun setFile(ctx: Context, name: String, text: String, from: String) {
        // If this write throws, the fields stay as they were and save is skipped.
        draftFile(ctx).writeText(text, Charsets.UTF_8)
        fileName = name
        source = from
        hasFile = true
        save(ctx)
    }

    fun clearFile(ctx: Context) {
        draftFile(ctx).delete()
        fileName = ""
        source = ""
        hasFile = false
        save(ctx)
    }

    fun reset(ctx: Context) {
        draftFile(ctx).delete()
        step = 1
        topic = ""
        fileName = ""
        source = ""
        note = ""
        hasFile = false
        save(ctx)
    }

    fun save(ctx: Context) {
        val o = JSONObject()
            .put("step", step)
            .put("topic", topic)
            .put("name", fileName)
            .put("source", source)
            .put("note", note)
            .put("hasFile", hasFile)
        // apply() writes asynchronously, so a crash right after it can lose the latest state.
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(STATE_KEY, o.toString()).apply()
    }

    fun restore(ctx: Context) {
        val raw = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(STATE_KEY, null) ?: return
        try {
            val o = JSONObject(raw)
            // A stored step outside 1..4 is clamped: 7 becomes 4 and 0 becomes 1.
            step = o.optInt("step", 1).coerceIn(1, 4)
            topic = o.optString("topic")
            fileName = o.optString("name")
            source = o.optString("source")
            note = o.optString("note")
            // The flag is kept only while the draft file still exists.
            hasFile = o.optBoolean("hasFile", false) && draftFile(ctx).isFile
        } catch (_: Exception) { /* ignore */ }
    }

    /** First heading found in the draft, falling back to the first line. */
    fun titleOf(text: String): String {
        val heading = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .firstOrNull { it.startsWith("#") }
        // With no line starting with "#", the first non-blank trimmed line is used, and empty text
        // gives "".
        val t = heading ?: text.lineSequence().map { it.trim() }
            .firstOrNull { it.isNotEmpty() } ?: ""
        // For example, "## Intro" becomes "Intro", cut to 80 characters.
        return t.trimStart('#', ' ').take(80)
    }
}
