package com.altatix.eventlog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update

/**
 * A bounded, fully in-memory event log with a monotonic position cursor.
 *
 * Every appended entry takes a range of positions, `[cursor, cursor + count)`.
 * Positions keep growing for the whole life of the log, across eviction and
 * [clear], which is what lets a consumer ask for "everything after 41" without
 * knowing how much the log has since thrown away. One value can stand for more
 * than one position.
 *
 * The log drops its oldest entries when the byte or entry limit is reached. The
 * log is thread-safe: any number of writers and any number of followers can run
 * at once.
 */
public class EventLog<T> public constructor(
    private val limits: LogLimits,
    first: Long = 0,
) {
    /**
     * Every change replaces the whole Snapshot through update, so a reader that takes state.value
     * once never sees a half-applied change.
     */
    internal val state: MutableStateFlow<Snapshot<T>> =
        MutableStateFlow(
            Snapshot(
                entries = emptyList(),
                start = first,
                end = first,
                bytes = 0,
                evicted = 0,
                cleared = 0,
                clearedBelow = first,
                closed = false,
            ),
        )

    /** The position the next appended entry starts at. */
    public val end: Long get() = state.value.end

    /** True once the log will never hold another entry. */
    public val closed: Boolean get() = state.value.closed

    /** A point-in-time view of the log's size; the fields are mutually consistent. */
    public fun stats(): LogStats {
        // One read of state, so every field comes from the same snapshot.
        val snapshot = state.value
        return LogStats(
            start = snapshot.start,
            end = snapshot.end,
            entries = snapshot.entries.size,
            bytes = snapshot.bytes,
            evicted = snapshot.evicted,
            cleared = snapshot.cleared,
            closed = snapshot.closed,
        )
    }

    /**
     * Appends one entry and returns it, or returns null once the log is closed.
     *
     * The log takes the caller's word for [bytes] and [count]. [count] is how
     * far the log's position range moves. Old entries are evicted as needed to
     * stay within the limits.
     *
     * @throws IllegalArgumentException if [count] is not positive, or [bytes]
     *   is negative or bigger than the log could ever hold.
     */
    public fun append(
        value: T,
        count: Int,
        bytes: Int,
    ): LogEntry<T>? {
        require(count > 0) { "An entry stands for at least one position" }
        // Because bytes never exceeds maxBytes and maxEntries is at least one, the new entry alone
        // always fits, so eviction never has to drop it.
        require(bytes.toLong() in 0..limits.maxBytes) { "An entry of $bytes bytes does not fit a log of ${limits.maxBytes}" }

        var appended: LogEntry<T>? = null
        // Under contention update may run this lambda more than once, so it only builds a new
        // snapshot; appended is set on every run, and the run that commits decides the result.
        state.update { current ->
            if (current.closed) {
                // A retry that finds the log closed must undo an entry set by an earlier run that
                // lost the race.
                appended = null
                return@update current
            }
            val entry = LogEntry(current.end, count, bytes, value)
            appended = entry

            // Keep whole entries only: a cursor must always point at the start of
            // something that can still be read back.
            var keepFrom = 0
            var keptBytes = current.bytes + bytes
            var evicted = 0L
            // The + 1 counts the new entry. Example: maxBytes 100, held entries of 40 and 40,
            // appending 30 gives 110, so the first 40 goes and 70 are kept.
            while (keepFrom < current.entries.size &&
                (keptBytes > limits.maxBytes || current.entries.size - keepFrom + 1 > limits.maxEntries)
            ) {
                keptBytes -= current.entries[keepFrom].bytes
                // Counted in positions, not entries, to match what stats reports.
                evicted += current.entries[keepFrom].count
                keepFrom++
            }

            val kept = ArrayList<LogEntry<T>>(current.entries.size - keepFrom + 1)
            for (index in keepFrom until current.entries.size) kept.add(current.entries[index])
            kept.add(entry)

            // kept always ends with the new entry, so first() cannot fail.
            Snapshot(
                entries = kept,
                start = kept.first().cursor,
                end = entry.end,
                bytes = keptBytes,
                evicted = current.evicted + evicted,
                cleared = current.cleared,
                clearedBelow = current.clearedBelow,
                closed = false,
            )
        }
        return appended
    }

    /**
     * Reads what the log holds from [from], with no waiting. A page holds at
     * most [maxBytes] bytes, except that its first entry is always included.
     * A position past the log's end is read as the end; positions the log no
     * longer holds are reported through [LogPage.missing].
     */
    public fun read(
        from: Long,
        maxBytes: Int = DEFAULT_PAGE_BYTES,
    ): LogPage<T> = page(state.value, from, maxBytes)

    /**
     * Reads what the log holds from [from], then keeps the returned flow open,
     * emitting every entry appended afterwards until the log is closed and
     * everything up to its end has been emitted.
     *
     * Pages are bounded by [pageBytes] per emit. A follower that is too slow
     * falls behind the log's eviction and learns about it through [Missing].
     */
    public fun follow(
        from: Long,
        pageBytes: Int = DEFAULT_PAGE_BYTES,
    ): Flow<LogPage<T>> =
        flow {
            // at belongs to one collection, so every collector starts from from.
            var at = from
            emitAll(
                state.transformWhile { seen ->
                    while (true) {
                        val page = read(at, pageBytes)
                        // A page that only reports a gap is not empty: it is emitted and at jumps
                        // past the gap.
                        if (page.isEmpty) {
                            // Caught up: keep waiting unless the log is closed
                            // and everything up to its end has been read.
                            // Returning false is the only way this flow completes; the state flow
                            // itself never ends.
                            return@transformWhile !seen.closed || at < state.value.end
                        }
                        at = page.next
                        emit(page)
                    }
                    // Never reached; it only gives the lambda the Boolean that transformWhile wants.
                    false
                },
            )
        }

    /**
     * Throws away everything held, without touching the cursor: the next
     * appended entry starts where it would have, and a reader that asks for the
     * cleared range is told about the hole rather than fed wrong data.
     */
    public fun clear() {
        state.update { current ->
            if (current.entries.isEmpty()) return@update current
            // A closed log can still be cleared; closed is carried over.
            Snapshot(
                entries = emptyList(),
                start = current.end,
                end = current.end,
                bytes = 0,
                evicted = current.evicted,
                cleared = current.cleared + (current.end - current.start),
                clearedBelow = current.end,
                closed = current.closed,
            )
        }
    }

    /** Closes the log: later appends are ignored. */
    public fun close() {
        state.update { current ->
            if (current.closed) return@update current
            Snapshot(
                entries = current.entries,
                start = current.start,
                end = current.end,
                bytes = current.bytes,
                evicted = current.evicted,
                cleared = current.cleared,
                clearedBelow = current.clearedBelow,
                closed = true,
            )
        }
    }

    private fun page(
        snapshot: Snapshot<T>,
        asked: Long,
        maxBytes: Int,
    ): LogPage<T> {
        // Example: with end 42, asking from 50 reads as 42 and gives an empty page whose next is
        // 42, pulling a reader ahead of the log back.
        val from = asked.coerceAtMost(snapshot.end)

        // Below a clear that eviction has since passed: report the cleared part first.
        if (from < snapshot.clearedBelow && snapshot.clearedBelow < snapshot.start) {
            // Example: cleared at 10, then appends to 30 with eviction up to 20; a read from 5
            // gets Missing(5, 10) due to clear, then from 10 gets Missing(10, 20) due to eviction.
            return LogPage(
                entries = emptyList(),
                next = snapshot.clearedBelow,
                end = snapshot.end,
                missing = Missing(from, snapshot.clearedBelow, cleared = true),
                closed = snapshot.closed,
            )
        }

        val missing = if (from < snapshot.start) {
            // The gap [from, start) is put down to clear when start has not moved past the cleared
            // point.
            Missing(from, snapshot.start, snapshot.start <= snapshot.clearedBelow)
        } else {
            null
        }
        val start = maxOf(from, snapshot.start)

        val entries = ArrayList<LogEntry<T>>()
        // Long, so summing Int sizes cannot overflow.
        var bytes = 0L
        var index = snapshot.indexOf(start)
        // Example: maxBytes 100 with entries of 150 and 30 bytes gives a page of just the 150-byte
        // entry.
        while (index < snapshot.entries.size) {
            val entry = snapshot.entries[index]
            // The first entry always goes: a page that cannot advance is a page
            // that wedges whoever is reading it.
            if (entries.isNotEmpty() && bytes + entry.bytes > maxBytes) break
            entries.add(entry)
            bytes += entry.bytes
            index++
        }
        // With no entries, next is start, so a reader below the log's start moves to the oldest
        // held position.
        val next = entries.lastOrNull()?.end ?: start
        return LogPage(entries, next, snapshot.end, missing, snapshot.closed)
    }

    public companion object {
        /** The default bound on the bytes of one page. */
        public const val DEFAULT_PAGE_BYTES: Int = 256 * 1024
    }
}
