/*
 * Tap throttling shared by all views. Weak keys let a view be collected while it still has an
 * entry.
 */
package util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

private const val THROTTLE_MILLIS = 500L
private val lastTaps = WeakHashMap<View, Long>()

/** True for a tap that follows the last accepted tap on the same view within THROTTLE_MILLIS. */
fun View.isThrottled(): Boolean {
    val now = SystemClock.elapsedRealtime()
    val last = lastTaps[this]
    // A refused tap keeps the old time, so taps at 0, 300 and 600 ms are accepted, refused and
    // accepted.
    if (last != null && now - last < THROTTLE_MILLIS) return true
    lastTaps[this] = now
    return false
}
