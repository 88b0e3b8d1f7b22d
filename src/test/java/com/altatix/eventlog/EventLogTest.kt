/*
 * Tests pin down how EventLog assigns positions, evicts, pages reads, reports dropped ranges as
 * Missing, and how follow, clear and close interact. Each test builds its own log, so no state
 * carries between them. Expected numbers come from tracing positions: an entry of count n covers
 * cursor up to cursor plus n, and end is the next free position.
 */
package com.altatix.eventlog

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

class EventLogTest {
    /**
     * Reduces a page to its payloads so assertions ignore cursors and sizes.
     */
    private fun values(page: LogPage<String>) = page.entries.map { it.value }

    @Test
    fun appendTakesThePositionsAfterThePreviousEntry() {
        // Starting at 41, a count of 3 spans 41 to 44, so the next entry starts at 44 and the log
        // ends at 45.
        val log = EventLog<String>(LogLimits(maxBytes = 100), first = 41)
        val first = log.append("a", count = 3, bytes = 1)!!
        assertEquals(41L to 44L, first.cursor to first.end)
        assertEquals(44L, log.append("b", count = 1, bytes = 1)!!.cursor)
        assertEquals(45L, log.end)
    }

    @Test
    fun evictionDropsOldestWholeEntriesByBytesThenByEntries() {
        val log = EventLog<String>(LogLimits(maxBytes = 100, maxEntries = 3))
        log.append("a", count = 2, bytes = 40)
        log.append("b", count = 2, bytes = 40)
        log.append("c", count = 2, bytes = 30) // 110 bytes: a goes
        // evicted counts positions, not entries: a covered 0 to 2, so start becomes 2 and evicted
        // becomes 2.
        assertEquals(LogStats(start = 2, end = 6, entries = 2, bytes = 70, evicted = 2, cleared = 0, closed = false), log.stats())
        log.append("d", count = 2, bytes = 10)
        log.append("e", count = 2, bytes = 10) // a fourth entry: b goes
        // Bytes stay under 100 here, so the entry limit alone evicted b, moving start to 4 and
        // evicted to 4.
        assertEquals(LogStats(start = 4, end = 10, entries = 3, bytes = 50, evicted = 4, cleared = 0, closed = false), log.stats())
        assertEquals(listOf("c", "d", "e"), values(log.read(0)))
    }

    @Test
    fun readPagesByBytesFromAnyPosition() {
        val log = EventLog<String>(LogLimits(maxBytes = 200))
        log.append("a", count = 1, bytes = 60)
        log.append("b", count = 3, bytes = 60)
        log.append("c", count = 1, bytes = 10)
        // a takes 60 bytes and adding b would reach 120, so the page stops after a; next is b's
        // start at 1, while end stays 5.
        val page = log.read(0, maxBytes = 100)
        assertEquals(listOf("a"), values(page))
        assertEquals(1L to 5L, page.next to page.end)
        // The first entry goes in even when it alone is over maxBytes.
        assertEquals(listOf("b"), values(log.read(1, maxBytes = 10)))
        // Starting inside b returns the whole of b.
        val inside = log.read(2)
        assertEquals(listOf("b", "c"), values(inside))
        assertEquals(5L, inside.next)
        // A start beyond the end gives an empty page whose next is clamped to the end, 5.
        val past = log.read(50)
        assertTrue(past.isEmpty)
        assertEquals(5L, past.next)
    }

    @Test
    fun readReportsEvictedAndClearedPositionsAsMissing() {
        val log = EventLog<String>(LogLimits(maxBytes = 100, maxEntries = 2))
        listOf("a", "b", "c").forEach { log.append(it, count = 1, bytes = 1) }
        // Only two entries are kept, so a at position 0 was evicted and the range 0 to 1 is
        // reported as not cleared.
        assertEquals(Missing(0, 1, cleared = false), log.read(0).missing)
        log.clear()
        // clear drops b and c, so the missing range widens to 0 to 3 and is flagged as cleared.
        assertEquals(Missing(0, 3, cleared = true), log.read(0).missing)
        // Eviction passes the clear at 3: the cleared part is reported first, then the evicted one.
        listOf("d", "e", "f").forEach { log.append(it, count = 1, bytes = 1) }
        // The read from 1 stops at the cleared range 1 to 3 and returns no entries, so a second
        // read from next, 3, is needed to report d's evicted position.
        val cleared = log.read(1)
        assertEquals(Missing(1, 3, cleared = true), cleared.missing)
        assertEquals(emptyList(), values(cleared))
        val evicted = log.read(cleared.next)
        assertEquals(Missing(3, 4, cleared = false), evicted.missing)
        assertEquals(listOf("e", "f"), values(evicted))
    }

    @Test
    fun followEmitsHeldThenAppendedEntriesAndEndsOnceClosed() =
        runBlocking {
            val log = EventLog<String>(LogLimits(maxBytes = 100, maxEntries = 2))
            listOf("a", "b", "c").forEach { log.append(it, count = 1, bytes = 1) }
            val pages = mutableListOf<LogPage<String>>()
            withTimeout(5_000) {
                val follower = launch { log.follow(0).toList(pages) }
                // Waiting for each page before appending makes d and e arrive as separate pages
                // rather than one merged page.
                while (pages.isEmpty()) yield()
                log.append("d", count = 1, bytes = 1)
                while (pages.size < 2) yield()
                log.append("e", count = 1, bytes = 1)
                log.close()
                follower.join()
            }
            assertEquals(Missing(0, 1, cleared = false), pages[0].missing)
            assertEquals(listOf(listOf("b", "c"), listOf("d"), listOf("e")), pages.map { values(it) })
            assertTrue(pages.last().closed)
        }

    @Test
    fun clearDropsEverythingButKeepsTheCursor() {
        val log = EventLog<String>(LogLimits(maxBytes = 100))
        log.append("a", count = 2, bytes = 10)
        log.append("b", count = 3, bytes = 10)
        log.clear()
        // clear adds the five positions to cleared and moves start up to end, so positions are not
        // reused.
        assertEquals(LogStats(start = 5, end = 5, entries = 0, bytes = 0, evicted = 0, cleared = 5, closed = false), log.stats())
        assertEquals(5L, log.append("c", count = 1, bytes = 1)!!.cursor)
    }

    @Test
    fun closeStopsAppendsButNotClear() {
        val log = EventLog<String>(LogLimits(maxBytes = 100))
        log.append("a", count = 1, bytes = 10)
        log.close()
        assertNull(log.append("b", count = 1, bytes = 10))
        assertTrue(log.closed)
        assertEquals(LogStats(start = 0, end = 1, entries = 1, bytes = 10, evicted = 0, cleared = 0, closed = true), log.stats())
        // clear still works on a closed log: the one remaining position moves into cleared.
        log.clear()
        assertEquals(LogStats(start = 1, end = 1, entries = 0, bytes = 0, evicted = 0, cleared = 1, closed = true), log.stats())
    }

    @Test
    fun badSizesAreRefused() {
        val log = EventLog<String>(LogLimits(maxBytes = 100))
        assertFailsWith<IllegalArgumentException> { log.append("a", count = 0, bytes = 1) }
        assertFailsWith<IllegalArgumentException> { log.append("a", count = 1, bytes = -1) }
        // 101 bytes exceed maxBytes of 100, so an entry that could never fit is refused.
        assertFailsWith<IllegalArgumentException> { log.append("a", count = 1, bytes = 101) }
        assertFailsWith<IllegalArgumentException> { LogLimits(maxBytes = 0) }
        assertFailsWith<IllegalArgumentException> { LogLimits(maxBytes = 1, maxEntries = 0) }
    }

    @Test
    fun concurrentAppendsTakeContiguousRanges() {
        // maxEntries of 50 forces evictions during the run; the check uses only the returned
        // entries.
        val log = EventLog<Int>(LogLimits(maxBytes = 1_000, maxEntries = 50))
        val entries = ConcurrentLinkedQueue<LogEntry<Int>>()
        (0 until 4).map { t ->
            thread { repeat(100) { entries.add(log.append(t, count = 1 + it % 3, bytes = 1)!!) } }
        }.forEach { it.join() }
        // Chaining each end to the next cursor after sorting shows the 400 appends left no gaps or
        // overlaps.
        var at = 0L
        for (entry in entries.sortedBy { it.cursor }) {
            assertEquals(at, entry.cursor)
            at = entry.end
        }
        assertEquals(log.end, at)
    }
}
