/*
 * Detects wallet apps by asking the package manager which activities handle the solana-wallet
 * scheme, drops known non-wallets, and maps each package to a wallet type through a fixed spec
 * table. The picker order, the default package and the session type all come from that query, so
 * each call scans the installed apps again. A choice stored in private preferences counts only
 * while its package is still installed.
 */
package help.nacodex.app.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The wallets Nacodex knows by name, and the mapping from an installed
 * package to its wallet type and title.
 */
object Wallets {

    /** A supported wallet. [type] is the wallet type key; [packages] are its Android package names, the first one being the store listing. */
    class Spec(val type: String, val title: String, val packages: List<String>) {
        /**
         * Only the first package is used, so every spec needs at least one or first() throws.
         */
        val storeUrl: String get() = "https://play.google.com/store/apps/details?id=${packages.first()}"
    }

    const val SEED_VAULT = "seed_vault"
    const val SEEKER = "seeker"
    const val PHANTOM = "phantom"
    const val SOLFLARE = "solflare"
    const val BACKPACK = "backpack"
    const val JUPITER = "jupiter"

    private val ALL = listOf(
        Spec(PHANTOM, "Phantom", listOf("app.phantom")),
        Spec(SOLFLARE, "Solflare", listOf("com.solflare.mobile")),
        Spec(BACKPACK, "Backpack", listOf("app.backpack.mobile", "app.backpack.mobile.standalone")),
        Spec(SEEKER, "Seeker Wallet", listOf("com.solanamobile.wallet")),
        Spec(JUPITER, "Jupiter", listOf("ag.jup.jupiter.android")),
    )

    /** Installed packages that register solana-wallet:// but are NOT wallets. Excluded from detection + the MWA picker so e.g. Whale Alert can't be chosen. */
    private val NOT_WALLETS = setOf("app.whalealert")

    fun of(type: String): Spec? = ALL.firstOrNull { it.type == type }
    /**
     * Unknown or blank types fall back to the Seed Vault title, which has no spec in the table.
     */
    fun titleOf(type: String): String = of(type)?.title ?: "Seed Vault"

    /**
     * Packages not listed in any spec map to an empty string.
     */
    fun typeOfPackage(pkg: String): String =
        ALL.firstOrNull { pkg in it.packages }?.type.orEmpty()

    /** Installed MWA-capable wallet packages, excluding known-not-wallet dApps. */
    fun mwaPackages(ctx: Context): List<String> {
        val query = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet://"))
        // One package may register several matching activities, so distinct() collapses them to a
        // single entry.
        return ctx.packageManager.queryIntentActivities(query, 0)
            .map { it.activityInfo.packageName }
            .filter { it !in NOT_WALLETS }
            .distinct()
    }

    /** True when at least one MWA wallet is installed. */
    fun isMwaAvailable(ctx: Context): Boolean = mwaPackages(ctx).isNotEmpty()

    /**
     * Installed wallet packages ordered for the picker. If Seeker is
     * installed it comes first; then Backpack → Solflare → Phantom → Jupiter.
     * Unlisted packages sort last; ties sort by package name.
     */
    fun ordered(ctx: Context): List<String> {
        val installed = mwaPackages(ctx)
        // The !! holds because SEEKER is in the table, and Seeker leads only when one of its
        // packages is installed.
        val priority = if (of(SEEKER)!!.packages.any { it in installed })
            listOf(SEEKER, BACKPACK, SOLFLARE, PHANTOM, JUPITER)
        else
            listOf(BACKPACK, SOLFLARE, PHANTOM, JUPITER)
        // Unknown types take priority.size so they sort last. With Seeker absent, a Solflare
        // package gets 1 and an unlisted package gets 4. Ties are then broken alphabetically.
        return installed.sortedWith(compareBy(
            { priority.indexOf(typeOfPackage(it)).let { i -> if (i < 0) priority.size else i } },
            { it }))
    }

    /** The wallet package the user chose, or null if none was chosen or it is no longer installed. */
    fun chosenPackage(ctx: Context): String? {
        val p = ctx.getSharedPreferences(CHOICE_PREFS, Context.MODE_PRIVATE).getString("pkg", null)
        // A stored package that was uninstalled is ignored but stays in preferences.
        return if (p != null && p in mwaPackages(ctx)) p else null
    }

    /**
     * A null pkg removes the key, and apply() writes asynchronously.
     */
    fun setChosenPackage(ctx: Context, pkg: String?) =
        ctx.getSharedPreferences(CHOICE_PREFS, Context.MODE_PRIVATE).edit().putString("pkg", pkg).apply()

    /** The user's chosen wallet package, else the first one in [ordered]. */
    fun defaultPackage(ctx: Context): String? {
        chosenPackage(ctx)?.let { return it }
        return ordered(ctx).firstOrNull()
    }

    /** The wallet type of the chosen package, else [mwaWalletType]. */
    fun sessionWalletType(ctx: Context): String {
        chosenPackage(ctx)?.let { return typeOfPackage(it) }
        return mwaWalletType(ctx)
    }

    /** The type of the only installed MWA wallet, or blank when there are none or several. */
    fun mwaWalletType(ctx: Context): String {
        val pkgs = mwaPackages(ctx)
        if (pkgs.size != 1) return ""
        return typeOfPackage(pkgs[0])
    }

    private const val CHOICE_PREFS = "nx_wallet_choice"
}
