package help.nacodex.app.pay

import help.nacodex.app.core.Base58
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds unsigned Solana legacy transactions with a single signer:
 * - SOL transfer: system `Transfer` with an optional extra readonly
 *   `reference` account.
 * - SPL transfer: `TransferChecked` (instruction 12) with an optional
 *   readonly `reference` account; the program is the token program
 *   matched by [tokenProgramOf].
 * Instruction layout: system Transfer = u32 LE instruction id 2 + u64 LE
 * lamports; TransferChecked = u8 12 + u64 LE amount + u8 decimals.
 */
object SolanaTx {

    private const val KEY_BYTES = 32
    private const val SIGNATURE_BYTES = 64

    // system program = 32 zero bytes
    private val SYSTEM_PROGRAM = ByteArray(KEY_BYTES)
    const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
    const val TOKEN_2022_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    private const val TRANSFER_CHECKED: Byte = 12
    private const val U64_BITS = 64

    /**
     * The known token program matching [program] (trimmed), or null when
     * it is not one of them.
     */
    fun tokenProgramOf(program: String): String? = when (program.trim()) {
        TOKEN_PROGRAM -> TOKEN_PROGRAM
        TOKEN_2022_PROGRAM -> TOKEN_2022_PROGRAM
        else -> null
    }

    /**
     * Unsigned serialized SOL transfer. blockhash = base58; lamports > 0;
     * reference = optional readonly account (base58). */
    fun transferSol(
        payer: ByteArray,
        to: String,
        lamports: Long,
        blockhash: String,
        reference: String? = null,
    ): ByteArray {
        require(lamports > 0) { "amount" }
        val ixData = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putLong(lamports).array()
        val keys = ArrayList<ByteArray>()
        keys.add(key(payer))
        keys.add(key(to))
        if (reference != null) keys.add(key(reference))
        keys.add(SYSTEM_PROGRAM)
        // the system program is always the last key
        val accounts = if (reference != null) byteArrayOf(0, 1, 2) else byteArrayOf(0, 1)
        val programIdx = keys.size - 1
        return unsigned(keys, blockhash, programIdx, accounts, ixData, readonlyUnsigned = if (reference != null) 2 else 1)
    }

    /**
     * Unsigned serialized SPL `TransferChecked`. Keys in order: owner,
     * source, destination, mint, reference (omitted when null), token
     * program (last). Data = u8 12 + u64 LE amount + u8 decimals.
     * Program: [tokenProgramOf] — unknown programs are refused.
     */
    fun transferChecked(
        owner: ByteArray,
        source: String,
        mint: String,
        dest: String,
        raw: BigInteger,
        decimals: Int,
        program: String,
        blockhash: String,
        reference: String? = null,
    ): ByteArray {
        require(raw.signum() > 0 && raw.bitLength() <= U64_BITS) { "amount" }
        require(decimals in 0..255) { "decimals" }
        val tokenProgram = tokenProgramOf(program) ?: throw IllegalArgumentException("program")
        val ixData = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
            .put(TRANSFER_CHECKED).putLong(raw.toLong()).put(decimals.toByte()).array()
        val keys = ArrayList<ByteArray>()
        keys.add(key(owner))
        keys.add(key(source))
        keys.add(key(dest))
        keys.add(key(mint))
        if (reference != null) keys.add(key(reference))
        keys.add(key(tokenProgram))
        // TransferChecked reads source, mint, destination, owner (then the reference)
        val accounts = if (reference != null) byteArrayOf(1, 3, 2, 0, 4) else byteArrayOf(1, 3, 2, 0)
        val programIdx = keys.size - 1
        return unsigned(keys, blockhash, programIdx, accounts, ixData, readonlyUnsigned = if (reference != null) 3 else 2)
    }

    /**
     * First signature of a signed transaction, base58-encoded.
     */
    fun signatureOf(signedTx: ByteArray): String {
        // the compact-u16 signature count takes two bytes when the high bit is set
        val offset = if ((signedTx[0].toInt() and 0x80) != 0) 2 else 1
        require(signedTx.size >= offset + SIGNATURE_BYTES) { "short transaction" }
        return Base58.encode(signedTx.copyOfRange(offset, offset + SIGNATURE_BYTES))
    }

    private fun unsigned(
        keys: List<ByteArray>,
        blockhash: String,
        programIdx: Int,
        accounts: ByteArray,
        data: ByteArray,
        readonlyUnsigned: Int,
    ): ByteArray {
        // every account address must be unique within a message, else the
        // positional account encoding would not match the keys. Fail closed
        // before serialization.
        require(keys.map { Base58.encode(it) }.toSet().size == keys.size) { "duplicate account" }
        val out = ByteArrayOutputStream()
        // one signer
        out.write(compactU16(1))
        out.write(ByteArray(SIGNATURE_BYTES)) // empty signature slot
        out.write(byteArrayOf(1, 0, readonlyUnsigned.toByte()))
        out.write(compactU16(keys.size))
        keys.forEach { out.write(it) }
        out.write(key(blockhash))
        // one instruction
        out.write(compactU16(1))
        out.write(programIdx)
        out.write(compactU16(accounts.size))
        out.write(accounts)
        out.write(compactU16(data.size))
        out.write(data)
        return out.toByteArray()
    }

    private fun key(bytes: ByteArray): ByteArray {
        require(bytes.size == KEY_BYTES) { "key length" }
        return bytes
    }

    private fun key(base58: String): ByteArray = key(Base58.decode(base58))

    /** shortvec compact-u16: 7 bits per byte, little-endian, at most two bytes here. */
    private fun compactU16(v: Int): ByteArray =
        if (v <= 0x7F) byteArrayOf(v.toByte())
        else byteArrayOf(((v and 0x7F) or 0x80).toByte(), ((v shr 7) and 0xFF).toByte())
}
