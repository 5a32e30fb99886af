package help.nacodex.app.update

/** lowercase hex */
internal object NxUpdateSignersClosure1x1 : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
