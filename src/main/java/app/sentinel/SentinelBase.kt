/*
 * Declares an empty abstract class that takes one generic type parameter.
 */
package app.sentinel

abstract class SentinelBase<T>
