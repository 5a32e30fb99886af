package help.nacodex.app.prep

import java.util.concurrent.atomic.AtomicReference

/**
 * Records one hit from the scan: a suppressed hit only increments [suppressed];
 * any other is added to the block/warn lists.
 */
internal class ZipScannerRecordHit(
    private val suppressed: AtomicReference<Int?>,
    private val blocks: ArrayList<PrepHit>,
    private val warns: ArrayList<PrepHit>,
) : (PrepHit, Boolean) -> Unit {
    override fun invoke(hit: PrepHit, suppress: Boolean) {
        if (suppress) suppressed.set((suppressed.get() ?: 0) + 1) else ZipScanner.scanAdd(blocks, warns, hit)
    }
}
