/*
 * Formats one byte as two lowercase hex digits; -1 becomes ff.
 */
package help.nacodex.app.update

/** lowercase hex */
internal object NxUpdateSignerHexByte : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
