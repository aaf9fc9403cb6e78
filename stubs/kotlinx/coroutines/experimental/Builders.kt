/*
 * Stand-in for launch of the old kotlinx.coroutines.experimental API (the served 0.22.5 needs a
 * Kotlin compiler that cannot read android-all 15): starts the block as a coroutine of
 * kotlinx-coroutines 1.x in the given context, not bound to any scope.
 */
package kotlinx.coroutines.experimental

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as startIn
import kotlin.coroutines.CoroutineContext

@OptIn(DelicateCoroutinesApi::class)
fun launch(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        GlobalScope.startIn(context, block = block)
