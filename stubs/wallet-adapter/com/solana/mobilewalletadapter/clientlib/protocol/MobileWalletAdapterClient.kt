// Stand-in for the result types and the remote error of the Solana Mobile Wallet Adapter client library
// (package com.solana.mobilewalletadapter.clientlib.protocol), which no registry here serves. Only the
// members the app reads are declared; the values come from the in-process stand-in wallet (../MobileWalletAdapter.kt).
package com.solana.mobilewalletadapter.clientlib.protocol

class MobileWalletAdapterClient private constructor() {
    class AuthorizationResult(val accounts: Array<AuthorizedAccount>) {
        class AuthorizedAccount(val publicKey: ByteArray)
    }

    class SignPayloadsResult(val signedPayloads: Array<ByteArray>)

    class SignMessagesResult(val messages: Array<SignedMessage>) {
        class SignedMessage(val message: ByteArray, val signatures: Array<ByteArray>, val addresses: Array<ByteArray>)
    }
}

class JsonRpc20Client private constructor() {
    /** The wallet's refusal of a request; [code] -1 is a declined authorization, -3 an unsigned payload. */
    class JsonRpc20RemoteException(val code: Int, message: String) : Exception(message)
}
