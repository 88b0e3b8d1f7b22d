package com.altatix.eventlog

/**
 * What one read of the log returned.
 *
 * [next] is the position a reader asks from next.
 */
public data class LogPage<out T> public constructor(
    val entries: List<LogEntry<T>>,
    val next: Long,
    val end: Long,
    /** What was requested but is no longer held. */
    val missing: Missing? = null,
    /** True when the log was closed at the moment this page was taken. */
    val closed: Boolean = false,
) {
    /** True when the page holds no entries and reports nothing missing. */
    public val isEmpty: Boolean get() = entries.isEmpty() && missing == null
}
