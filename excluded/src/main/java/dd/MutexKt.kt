/*
 * Declares two named marker symbols and a factory that builds a MutexImpl from the given locked
 * flag.
 */
package dd

import zc.Symbol

val noOwner = Symbol("NO_OWNER")

val alreadyLockedByOwner = Symbol("ALREADY_LOCKED_BY_OWNER")

public fun createMutex(locked: Boolean = false): Mutex = MutexImpl(locked)
