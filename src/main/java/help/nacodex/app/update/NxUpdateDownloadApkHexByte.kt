package help.nacodex.app.update

/** Two-digit lowercase hex of one byte. */
internal object NxUpdateDownloadApkHexByte : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
