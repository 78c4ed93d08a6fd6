/*
 * Sealed base for queued statistics events; send reports whether delivery succeeded.
 */
package analytics

sealed class StatisticsEvent {
     abstract fun send():Boolean
}
