package help.nacodex.app.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Receives a deep-link wallet's reply on nacodexhelp://wallet, hands it to [WalletLink.deliver] and closes. */
class WalletReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); intent?.data?.let(WalletLink::deliver); finish() }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); intent.data?.let(WalletLink::deliver); finish() }
}
