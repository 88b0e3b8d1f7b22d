package com.altatix.eventlog

/**
 * How much a log keeps before it starts forgetting.
 *
 * [maxBytes] counts the sizes reported at append time, not memory consumed.
 * Eviction drops the oldest entries until both limits hold again.
 */
public data class LogLimits public constructor(
    val maxBytes: Long,
    val maxEntries: Int = Int.MAX_VALUE,
) {
    init {
        // Together with append's size check, this means a new entry alone always fits.
        require(maxBytes > 0 && maxEntries > 0) { "A log holds at least one entry" }
    }
}
