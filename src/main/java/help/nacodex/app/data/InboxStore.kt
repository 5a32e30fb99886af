/*
 * Keeps notification items as one JSON array string in a private preferences file and rewrites it
 * whole on every change. Each mutator takes the lock, reads and parses the full list, transforms
 * it, writes it back, and only then calls listeners, outside the lock. The mark methods return
 * early when no matching row is unread, so they neither write nor notify. Readers take the same
 * lock, so they never see a read-modify-write half done.
 */
package help.nacodex.app.data

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device notification inbox. Local JSON via [SharedPreferences]. Not a ledger: an
 * unreadable blob starts empty rather than throwing. Capped to [MAX_ITEMS], newest first.
 */
object InboxStore {

    private const val TAG = "NxInbox"
    private const val FILE = "nx_inbox"
    private const val K_ITEMS = "items"
    /**
     * Applied only after sorting, so with 201 rows the one with the smallest atMs is dropped.
     */
    const val MAX_ITEMS = 200

    /**
     * Guards every parse and write; listeners run after it is released, so a slow listener does
     * not block other writers.
     */
    private val lock = Any()

    // In-process change listeners, invoked on the writer's thread after each change; listeners
    // must marshal to the UI thread themselves.
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    fun all(ctx: Context): List<NotificationItem> = synchronized(lock) { read(ctx) }

    /**
     * Parses the whole stored list on each call.
     */
    fun unreadCount(ctx: Context): Int = all(ctx).count { !it.read }

    fun add(ctx: Context, item: NotificationItem) {
        synchronized(lock) {
            val current = read(ctx).toMutableList()
            // Keyed by id: the same event arriving twice replaces the earlier row.
            val existing = current.indexOfFirst { it.id == item.id }
            if (existing >= 0) {
                // Replace the row, but keep it read if its title and body are unchanged.
                val prior = current.removeAt(existing)
                current.add(
                    0,
                    if (prior.read && prior.title == item.title && prior.body == item.body)
                        item.copy(read = true)
                    else item,
                )
            } else {
                current.add(0, item)
            }
            // The sort is stable, so placing the new row at index 0 first decides ties. With
            // existing rows at 9 and 5 and a new row at 5, the order becomes 9, new 5, old 5.
            current.sortByDescending { it.atMs }
            write(ctx, current.take(MAX_ITEMS))
        }
        notifyListeners()
    }

    fun markRead(ctx: Context, id: String) {
        synchronized(lock) {
            val current = read(ctx)
            // This return exits the whole method, so an unknown id or an already-read row causes
            // no write and no listener call.
            if (current.none { it.id == id && !it.read }) return
            write(ctx, current.map { if (it.id == id) it.copy(read = true) else it })
        }
        notifyListeners()
    }

    /** Mark read every notification with the given target id. */
    fun markTargetRead(ctx: Context, targetId: String) {
        synchronized(lock) {
            val current = read(ctx)
            if (current.none { it.targetId == targetId && !it.read }) return
            write(ctx, current.map { if (it.targetId == targetId) it.copy(read = true) else it })
        }
        notifyListeners()
    }

    fun markAllRead(ctx: Context) {
        synchronized(lock) {
            val current = read(ctx)
            if (current.none { !it.read }) return
            write(ctx, current.map { it.copy(read = true) })
        }
        notifyListeners()
    }

    fun clear(ctx: Context) {
        synchronized(lock) {
            // Listeners are notified below even when nothing was stored.
            ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(K_ITEMS).apply()
        }
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners.forEach {
            // A throwing listener is logged by exception class only, and the remaining listeners
            // still run.
            try {
                it()
            } catch (e: Exception) {
                Log.w(TAG, "listener failed: ${e.javaClass.simpleName}")
            }
        }
    }

    private fun read(ctx: Context): List<NotificationItem> {
        val raw = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(K_ITEMS, null)
            ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Non-object entries and unknown kind names are skipped one by one, while
                    // malformed JSON empties the whole list. Missing string fields become empty
                    // strings, a missing time becomes 0 and a missing read flag becomes unread.
                    val o = arr.optJSONObject(i) ?: continue
                    val kind = try {
                        NotificationKind.valueOf(o.optString("kind"))
                    } catch (e: IllegalArgumentException) {
                        continue
                    }
                    add(
                        NotificationItem(
                            id = o.optString("id"),
                            kind = kind,
                            title = o.optString("title"),
                            body = o.optString("body"),
                            targetId = o.optString("target"),
                            atMs = o.optLong("at", 0L),
                            read = o.optBoolean("read", false),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "inbox unreadable, starting empty: ${e.javaClass.simpleName}")
            emptyList()
        }
    }

    /**
     * Replaces the entire stored array. apply() saves to disk asynchronously, but a read that
     * follows already sees the new value in memory.
     */
    private fun write(ctx: Context, items: List<NotificationItem>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("kind", item.kind.name)
                    .put("title", item.title)
                    .put("body", item.body)
                    .put("target", item.targetId)
                    .put("at", item.atMs)
                    .put("read", item.read),
            )
        }
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(K_ITEMS, arr.toString()).apply()
    }
}
