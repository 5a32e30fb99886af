/*
 * Extends Mockito's InOrder with ordered verification of suspending calls made on the mock as
 * receiver.
 */
package org.mockito.kotlin

import org.mockito.InOrder
import org.mockito.verification.VerificationMode

interface KInOrder: InOrder {

    @Throws(InterruptedException::class)
    fun <T> verifyBlocking(mock: T, f: suspend T.() -> Unit)

    /**
     * Same check, with an explicit verification mode.
     */
    @Throws(InterruptedException::class)
    fun <T> verifyBlocking(mock: T, mode: VerificationMode, f: suspend T.() -> Unit)
}
