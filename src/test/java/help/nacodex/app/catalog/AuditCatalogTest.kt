package help.nacodex.app.catalog

import help.nacodex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuditCatalogTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun bundledCatalogDrivesSelectionQuoteAndTier() {
        assertEquals("Nacodex Help", ctx.getString(R.string.app_name))
        val catalog = AuditCatalog.load(ctx)

        // full selects every code area; ai_config is exclusive of them
        val full = AuditSelection().toggle(catalog, "full")
        assertTrue(full.isFull(catalog))
        assertEquals(setOf("ai_config"), full.toggle(catalog, "ai_config").areas)
        assertTrue(full.toggle(catalog, "android_ui").areas.let { "android_ui" !in it && it.size == 4 })

        // a preset composes areas; the request carries categories, domains and the depth the server knows
        val request = AuditSelection().applyPreset(catalog, "mobile_app").withDepth("high")
            .withArchive(unzippedBytes = 1_500_000, androidDetected = true).toQuoteRequest(catalog)
        assertEquals("deep", request.depth)
        assertEquals(listOf("android_ui", "integrations_security", "practice"), request.areas)
        assertTrue("mobile_android" in request.domains && "universal" in request.domains)
        assertEquals(1465L, request.sizeKb)

        // size tiers: the smallest tier that holds the archive; over the limit is refused
        assertEquals("s", catalog.tierFor(1465)?.id)
        assertFalse(AuditSelection(unzippedBytes = 1024).exceedsLimit(catalog))
        assertTrue(AuditSelection(unzippedBytes = 300_000L * 1024).exceedsLimit(catalog))
    }
}
