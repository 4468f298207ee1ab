package dd

/**
 * Mutual exclusion for coroutines.
 *
 * Mutex has two states: _locked_ and _unlocked_.
 */
interface Mutex {
    /**
     * Returns `true` when this mutex is locked.
     */
    val isLocked: Boolean

    /**
     * Locks this mutex, suspending the caller while the mutex is locked.
     *
     * @param owner Optional owner token.
     *
     * @see [unlock]
     */
    public suspend fun lock(owner: Any?)

    /**
     * Unlocks this mutex.
     *
     * @param owner Optional owner token.
     *
     * @see [lock]
     */
    public fun unlock(owner: Any? = null)
}
