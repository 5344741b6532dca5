// Plain stand-in for the host kernel's sagas and queries over the entity database.
package fleet.kernel

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@JvmName("sagaIn")
fun CoroutineScope.saga(block: suspend () -> Unit): Job = launch { block() }

fun saga(scope: CoroutineScope, block: suspend () -> Unit): Job = scope.saga(block)

/** The query's result, again each time the entities change. */
fun <T> queryAsFlow(query: () -> T): Flow<T> = Db.version.map { query() }
