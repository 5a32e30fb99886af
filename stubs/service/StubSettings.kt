// Settings of the stand-in servers (StubServer): admin wallets, whitelist, discount codes, starting
// balances, data folders. Each key is read from, in order: the overrides a test passes to
// StubServer.reset, the system property nx.stub.<key>, the settings file (system property
// nx.stub.settings, default stubs/service/stub.properties when present), then the default here.
package help.nacodex.stubs

import java.io.File
import java.util.Properties

class StubSettings(private val overrides: Map<String, String>) {
    private val file = Properties().apply {
        val f = File(System.getProperty("nx.stub.settings") ?: "stubs/service/stub.properties")
        if (f.isFile) f.inputStream().use { load(it) }
    }

    fun str(key: String, def: String = ""): String =
        overrides[key] ?: System.getProperty("nx.stub.$key") ?: file.getProperty(key) ?: def

    fun list(key: String, def: String = ""): List<String> = str(key, def).split(',').map { it.trim() }.filter { it.isNotEmpty() }
    fun long(key: String, def: Long): Long = str(key).trim().toLongOrNull() ?: def
    fun dir(key: String, def: String): File = File(str(key, def))

    /** Wallets that may use the admin routes. */
    val admins: Set<String> get() = list("admins").toSet()
    /** Wallets that may sign in; empty means everyone. */
    val whitelist: Set<String> get() = list("whitelist").toSet()
    val receiver: String get() = str("receiver", "CNDqfrZn1FiyntcXQHgdifSB4uCQSHM9pBZtcnmJ2sB4")
    val usdcMint: String get() = str("usdc_mint", "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")
    val skrMint: String get() = str("skr_mint", "SKRbvo6Gf7GondiT3BbTfuRDPqLWei4j2Qy2NPGZhW3")

    /** `CODE:percent[:limit]` entries; the limit is how many users may hold the code. */
    val discounts: Map<String, Pair<Int, Int?>> get() = list("discounts", "WELCOME10:10,FREE100:100").associate {
        val p = it.split(':')
        p[0].uppercase() to (p[1].trim().toInt() to p.getOrNull(2)?.trim()?.toIntOrNull())
    }
}
