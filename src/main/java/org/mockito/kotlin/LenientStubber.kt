/*
 * Lets lenient stubbing use Kotlin's whenever by delegating to the stubber's when.
 */
package org.mockito.kotlin

import org.mockito.stubbing.LenientStubber
import org.mockito.stubbing.OngoingStubbing

inline infix fun <T> LenientStubber.whenever(methodCall: T): OngoingStubbing<T> =
    `when`(methodCall)

/**
 * The lambda runs immediately, so its call happens before the result is stubbed.
 */
inline infix fun <T> LenientStubber.whenever(methodCall: () -> T): OngoingStubbing<T> =
    `when`(methodCall())
