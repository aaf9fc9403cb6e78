/*
 * Stand-in for delay of the old kotlinx.coroutines.experimental API (the served 0.22.5 needs a
 * Kotlin compiler that cannot read android-all 15): suspends for the time in the given unit
 * (milliseconds unless told) with kotlinx-coroutines 1.x.
 */
package kotlinx.coroutines.experimental

import java.util.concurrent.TimeUnit

suspend fun delay(time: Long, unit: TimeUnit = TimeUnit.MILLISECONDS) {
    kotlinx.coroutines.delay(unit.toMillis(time))
}
