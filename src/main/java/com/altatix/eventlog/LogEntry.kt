package com.altatix.eventlog

/**
 * One appended entry: a value, the number of positions it stands for, and its reported size.
 */
public class LogEntry<out T> public constructor(
    /** The first position the entry takes. */
    public val cursor: Long,
    /** How many positions it takes, starting at [cursor]. */
    public val count: Int,
    /** The caller's estimate of the entry's size; the unit [LogLimits.maxBytes] counts in. */
    public val bytes: Int,
    /** The logged value. */
    public val value: T,
) {
    /** The first position after this entry. */
    public val end: Long get() = cursor + count

    /**
     * The value is left out. Example: cursor 41, count 3, 12 bytes prints "LogEntry(41..<44, 12
     * bytes)".
     */
    override fun toString(): String = "LogEntry($cursor..<$end, $bytes bytes)"
}
