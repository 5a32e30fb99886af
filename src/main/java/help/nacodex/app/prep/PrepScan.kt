/*
 * Runs the zip prep scan off the main thread and bridges Android content URIs to ZipScanner.
 * Secret rules are parsed once from an asset and cached for the whole process. Scan hands
 * ZipScanner a stream opener rather than an open stream. When the stream cannot be opened or
 * access is denied, scan returns an empty report instead of throwing.
 */
package help.nacodex.app.prep

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The glue between Android and [ZipScanner].
 */
object PrepScan {
    @Volatile private var cachedRules: SecretRules? = null

    fun rules(ctx: Context): SecretRules = cachedRules ?: synchronized(this) {
        // The second check inside the lock stops two racing threads from both parsing the asset;
        // @Volatile lets other threads see the cached value once it is set.
        cachedRules ?: run {
            val text = ctx.applicationContext.assets.open(SecretRules.ASSET)
                .use { it.readBytes().toString(Charsets.UTF_8) }
            SecretRules.parse(text).also { cachedRules = it }
        }
    }

    suspend fun scan(ctx: Context, uri: Uri, level: PrepLevel): PrepReport =
        withContext(Dispatchers.IO) {
            val r = rules(ctx)
            val resolver = ctx.applicationContext.contentResolver
            try {
                // A null stream becomes a FileNotFoundException, so it falls into the same catch
                // as a missing file.
                ZipScanner(r).scan({ resolver.openInputStream(uri) ?: throw FileNotFoundException("no stream") }, level)
            } catch (_: FileNotFoundException) {
                emptyReport(r, level)
            } catch (_: SecurityException) {
                emptyReport(r, level)
            }
        }

    /** Display name and size, -1 when the size is unknown. */
    fun describe(ctx: Context, uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "archive.zip"
        var size = -1L
        // File URIs skip the resolver; the size is -1 when the path is not a regular file.
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            val f = File(uri.path.orEmpty())
            return name to (if (f.isFile) f.length() else size)
        }
        // If the query fails or lacks a column, the last path segment and -1 are kept; a provider
        // with no SIZE column gives (name, -1).
        try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val iSize = c.getColumnIndex(OpenableColumns.SIZE)
                    if (iName >= 0 && !c.isNull(iName)) name = c.getString(iName)
                    if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize)
                }
            }
        } catch (_: Exception) { /* keep what is known so far */ }
        return name to size
    }

    /**
     * Because corrupt is true and checked first, refusal is UNREADABLE rather than
     * NOTHING_TO_AUDIT, even though fileCount is 0.
     */
    internal fun emptyReport(r: SecretRules, level: PrepLevel) = PrepReport(
        level = level, rulesVersion = r.rulesVersion,
        blocks = emptyList(), warns = emptyList(), fileCount = 0, totalUnzippedBytes = 0,
        androidDetected = false, manifest = null, manifestState = ManifestState.MISSING,
        unscannedFiles = 0, suppressedHits = 0, sizeExceeded = false, corrupt = true,
    )
}
