package com.altatix.eventlog

/**
 * A contiguous range of missing positions.
 *
 * @property from First missing position (inclusive).
 * @property to End of the missing range (exclusive).
 * @property cleared True when the range was skipped by a clear.
 */
data class Missing(val from: Long, val to: Long, val cleared: Boolean) {
  /** Length of the missing range in positions. */
  val count: Long
    get() = to - from
}
