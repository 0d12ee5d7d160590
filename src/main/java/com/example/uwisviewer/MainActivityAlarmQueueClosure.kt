/*
 * Orders queued alarms by ascending priority value, with ties broken by arrival sequence: priority
 * 1 comes before 2, and of two priority-2 alarms the earlier one heads.
 */
package com.example.uwisviewer

// Sortierung: nach Priorität aufsteigend, bei Gleichstand nach Sequenznummer
internal object MainActivityAlarmQueueClosure :
  (MainActivity.QueuedAlarm, MainActivity.QueuedAlarm) -> Int {
  override fun invoke(a: MainActivity.QueuedAlarm, b: MainActivity.QueuedAlarm): Int =
    when {
      a.event.priority != b.event.priority -> a.event.priority.compareTo(b.event.priority)
      else                                 -> a.seq.compareTo(b.seq)
    }
}
