package com.altatix.eventlog

/**
 * One state of the log.
 *
 * @property entries Entries in the snapshot, in ascending order.
 * @property start First position of the snapshot.
 * @property end End position of the snapshot.
 * @property bytes Byte count of the snapshot.
 * @property evicted Number of evicted positions.
 * @property cleared Number of cleared positions.
 * @property clearedBelow The position below which entries were cleared.
 * @property closed True when the log was closed.
 */
class Snapshot<T>(
    val entries: List<LogEntry<T>>,
    val start: Long,
    val end: Long,
    val bytes: Long,
    val evicted: Long,
    val cleared: Long,
    val clearedBelow: Long,
    val closed: Boolean,
) {
  /**
   * Index of the first entry whose range covers or follows [position]. Returns `entries.size` when
   * every entry ends before [position].
   */
  fun indexOf(position: Long): Int {
    // Relies on entries being sorted by end; an empty list returns 0.
    var lo = 0
    var hi = entries.size
    while (lo < hi) {
      // Shifting with ushr keeps the midpoint correct even when lo + hi overflows Int.
      val mid = (lo + hi) ushr 1
      // An entry ending exactly at position is skipped, so ends 10, 20, 30 with position 20 give
      // 2.
      if (entries[mid].end <= position) lo = mid + 1 else hi = mid
    }
    return lo
  }
}
