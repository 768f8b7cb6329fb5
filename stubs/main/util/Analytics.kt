// Stand-in for the outside analytics service: each event and its parameters go to the log.
package util

import android.content.Context
import android.util.Log

fun Context.track(event: String) = track(event, emptyMap())

fun Context.track(event: String, key: String, value: String) = track(event, mapOf(key to value))

fun Context.track(event: String, params: Map<String, String>) {
    Log.i("track", "$event $params")
}
