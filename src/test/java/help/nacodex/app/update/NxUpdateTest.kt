package help.nacodex.app.update

import help.nacodex.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NxUpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    /** The update stand-in publishes the one file <code>_<name>.apk. */
    private fun publish(file: String, bytes: ByteArray) {
        val dir = tmp.newFolder()
        File(dir, file).writeBytes(bytes)
        StubServer.ensureStarted()
        StubServer.reset("updates" to dir.path)
    }

    @Test fun findsANewerReleaseButRefusesAnApkThatIsNotThisApp() = runBlocking {
        publish("41_1.0.20.apk", ByteArray(256) { it.toByte() })
        val r = NxUpdate.newer(NxUpdate.check(ctx, force = true))!!
        assertEquals(41, r.code)
        assertEquals("1.0.20", r.name)
        // size and hash match the manifest, but the bytes are no signed APK of this package
        val out = NxUpdate.download(ctx, r) { _, _ -> }
        assertEquals(NxUpdate.Failure.NOT_THIS_APP, (out as NxUpdate.Outcome.Failed).why)
    }

    @Test fun aMalformedManifestIsNoRelease() = runBlocking {
        publish("0_1.0.20.apk", ByteArray(16)) // version_code 0 is not a release
        assertNull(NxUpdate.check(ctx, force = true))
    }
}
