/*
 * Converts bytes to Base58 text and back, keeping each leading zero byte as a leading '1'
 * character. Encoding divides a copy of the input by 58 again and again, taking the remainders as
 * digits from the least significant up. Decoding builds a BigInteger from the digits and then adds
 * the zero bytes back.
 */
package help.nacodex.app.core

import java.math.BigInteger

/** Base58 encoding/decoding (Bitcoin alphabet). */
object Base58 {
  private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

  fun encode(input: ByteArray): String {
    if (input.isEmpty()) return ""
    var zeros = 0
    while (zeros < input.size && input[zeros] == 0.toByte()) zeros++
    val buf = input.copyOf()
    val out = StringBuilder(input.size * 2)
    var start = zeros
    while (start < buf.size) {
      // The remainder is the next lowest digit, so out is built backwards and reversed at the end.
      val carry = divmod(buf, start, 58)
      // Once the leading byte reaches zero it is skipped, so the loop ends when every byte is
      // zero.
      if (buf[start] == 0.toByte()) start++
      out.append(ALPHABET[carry])
    }
    repeat(zeros) { out.append('1') }
    return out.reverse().toString()
  }

  fun decode(input: String): ByteArray {
    if (input.isEmpty()) return ByteArray(0)
    var zeros = 0
    for (c in input) if (c == '1') zeros++ else break
    var value = BigInteger.ZERO
    val base = BigInteger.valueOf(58)
    for (c in input) {
      val i = ALPHABET.indexOf(c)
      require(i >= 0) { "Invalid Base58 character: '$c'" }
      value = value.multiply(base).add(BigInteger.valueOf(i.toLong()))
    }
    val decoded = value.toByteArray()
    var skip = 0
    // toByteArray can add a zero sign byte; this strips leading zeros but always leaves at least
    // one byte.
    while (skip < decoded.size - 1 && decoded[skip] == 0.toByte()) skip++
    val stripped = if (value.signum() == 0) ByteArray(0) else decoded.copyOfRange(skip, decoded.size)
    val result = ByteArray(zeros + stripped.size)
    System.arraycopy(stripped, 0, result, zeros, stripped.size)
    return result
  }

  private fun divmod(buf: ByteArray, start: Int, divisor: Int): Int {
    var remainder = 0
    for (i in start until buf.size) {
      val acc = (remainder * 256) + (buf[i].toInt() and 0xFF)
      buf[i] = (acc / divisor).toByte()
      remainder = acc % divisor
    }
    return remainder
  }
}
