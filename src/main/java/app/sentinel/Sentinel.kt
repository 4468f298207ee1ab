/*
 * Declares a single shared object extending SentinelBase with type argument Any.
 */
package app.sentinel

object Sentinel : SentinelBase<Any>()
