package help.nacodex.app.flow

import android.content.Context
import android.net.Uri
import android.os.Looper
import help.nacodex.app.auth.StandInWallet
import help.nacodex.app.catalog.AuditCatalog
import help.nacodex.app.catalog.AuditSelection
import help.nacodex.app.data.OrderStatus
import help.nacodex.app.data.PayCurrency
import help.nacodex.app.net.ApiResult
import help.nacodex.app.net.Gateways
import help.nacodex.app.net.LiveGatewayTest
import help.nacodex.app.net.NxApi
import help.nacodex.app.net.errorOrNull
import help.nacodex.app.pay.OrderDraftStore
import help.nacodex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UploadRunnerTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        StubServer.ensureStarted()
        StandInWallet.freshGateways()
    }

    /** A free (100 % code) zip order drafted as the checkout does, then uploaded by the runner. */
    private fun upload(files: Map<String, String>): UploadRunner.Up {
        val wallet = LiveGatewayTest.signIn(ctx, Gateways.current(ctx))
        val zip = PendingZip.file(ctx, "pick").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
        val catalog = AuditCatalog.load(ctx)
        val req = AuditSelection(setOf("practice")).withArchive(zip.length(), false).toQuoteRequest(catalog)
        val draft = OrderDraftStore.create(
            ctx, wallet, "Practice", req, "", PayCurrency.USDC, BigDecimal.ZERO, BigDecimal.ZERO, 0, "",
            archive = OrderDraftStore.Archive(Uri.fromFile(zip).toString(), "app.zip", files.size, zip.length(), "please"),
            discountCode = "FREE100", free = true,
        )
        UploadRunner.start(ctx, draft.id)
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val up = UploadRunner.state.value[draft.id]
            if (up !is UploadRunner.Up.Running?) return up
            Thread.sleep(20)
        }
        throw AssertionError("upload did not finish")
    }

    @Test fun zipOrderIsSubmittedAndReadBackWithItsReport() = runBlocking<Unit> {
        StubServer.reset("admins" to "admin")
        val done = upload(mapOf("src/Main.kt" to "val key = \"AKIAABCDEFGHIJKLMNOP\"\n", "README.md" to "hi\n"))
        val id = (done as UploadRunner.Up.Done).auditId
        val gw = Gateways.current(ctx)
        assertEquals(OrderDraftStore.State.SUBMITTED, OrderDraftStore.forAudit(ctx, id)?.state)

        val listed = (gw.orders() as ApiResult.Ok).value.single()
        assertEquals(id to OrderStatus.RECEIVED, listed.id to listed.status)
        assertEquals(2, listed.fileCount)
        assertEquals("please", listed.customerNote)
        assertEquals("report_not_ready", gw.report(id).errorOrNull()?.code)

        StubServer.call("POST", "/app/admin/orders/$id/run", "{}", wallet = "admin")
        StubServer.call("POST", "/app/admin/orders/$id/deliver", "{}", wallet = "admin")
        val order = (gw.order(id) as ApiResult.Ok).value
        assertEquals(listOf(OrderStatus.RECEIVED, OrderStatus.PROCESSING, OrderStatus.DELIVERED), order.timeline.map { it.status })
        val report = (gw.report(id) as ApiResult.Ok).value
        assertTrue(report.reportMarkdown!!.startsWith("# Audit report $id"))
        assertEquals(order.complianceScore, report.complianceScore)
        assertEquals(order.severityCounts, report.counts)
    }

    @Test fun aBare413IsFileTooLarge() {
        StubServer.reset("max_upload_kb" to "1")
        val failed = upload(mapOf("big.txt" to (1..150).joinToString("") { java.util.UUID.randomUUID().toString() }))
        assertEquals(NxApi.FILE_TOO_LARGE, (failed as UploadRunner.Up.Failed).error?.code)
    }
}
