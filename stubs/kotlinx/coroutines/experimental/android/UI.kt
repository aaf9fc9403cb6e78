/*
 * Stand-in for UI of the old kotlinx.coroutines.experimental.android API (the served 0.22.5 needs a
 * Kotlin compiler that cannot read android-all 15): the Android main thread dispatcher of
 * kotlinx-coroutines-android 1.x.
 */
package kotlinx.coroutines.experimental.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

val UI: MainCoroutineDispatcher
    get() = Dispatchers.Main
