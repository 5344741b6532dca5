// Plain stand-in for the host's plug-in kernel: loads a plug-in into a contribution scope that
// keeps everything the plug-in registers, and runs its workers in the plug-in's coroutine scope.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.reflect.KFunction

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

/** The plug-in's coroutine scope; its coroutines run on the thread that resumes them. */
class PluginScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

class ContributionScope(val coroutineScope: PluginScope) {
  val contributions = mutableListOf<Any>()

  fun contribute(contribution: Any) {
    contributions.add(contribution)
  }

  inline fun <reified T> contributed(): List<T> = contributions.filterIsInstance<T>()

  fun <E : Entity> new(type: EntityType<E>, init: (EntityBuilder) -> Unit): E = Db.new(type, init)

  companion object {
    /** Every scope a plug-in was loaded into, for the host's look-ups across plug-ins. */
    val loaded = mutableListOf<ContributionScope>()
  }
}

fun <T> loadPlugin(plugin: Plugin<T>): ContributionScope {
  val scope = ContributionScope(PluginScope())
  ContributionScope.loaded.add(scope)
  with(plugin) { scope.load(scope.coroutineScope) }
  return scope
}

data class Worker(val name: String)

fun ContributionScope.worker(work: suspend () -> Unit) {
  contribute(Worker((work as? KFunction<*>)?.name ?: "worker"))
  coroutineScope.launch { work() }
}
