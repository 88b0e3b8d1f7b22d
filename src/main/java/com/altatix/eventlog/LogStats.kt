package com.altatix.eventlog

/** A point-in-time measurement of what a log holds. */
public data class LogStats public constructor(
    /** The first position a read can still return. */
    val start: Long,
    /** The next position to append. */
    val end: Long,
    /** Entries held. */
    val entries: Int,
    /** The caller-reported sizes of the held entries. */
    val bytes: Long,
    /** Positions the log forgot because of its limits. */
    val evicted: Long,
    /** Positions [EventLog.clear] threw away. */
    val cleared: Long,
    /** True once the log will never hold another entry. */
    val closed: Boolean,
)
