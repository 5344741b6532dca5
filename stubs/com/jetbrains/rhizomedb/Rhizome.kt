// Plain stand-in for the host's entity database: entities of registered types with attribute
// values, kept in memory, with a version that changes on every write.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Long

interface Entity {
  val eid: EID
}

class Attribute<E : Entity, T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(entity: E, property: KProperty<*>): T = Db.values(entity.eid)[this] as T
}

class EntityBuilder internal constructor(internal val values: MutableMap<Attribute<*, *>, Any?>) {
  operator fun <T> set(attribute: Attribute<*, T>, value: T) {
    values[attribute] = value
  }
}

open class EntityType<E : Entity>(val kClass: KClass<E>, internal val constructor: (EID) -> E, vararg val mixins: Any) {
  fun <T> attribute(name: String) = Attribute<E, T>("${kClass.simpleName}.$name")

  fun all(): List<E> = Db.all(this)
}

/** The entity whose attribute has that value, if any. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entity(attribute: Attribute<E, T>, value: T): E? =
  Db.find { it[attribute] == value } as E?

object Db {
  private class Stored(val type: EntityType<*>, val entity: Entity, val values: MutableMap<Attribute<*, *>, Any?>)

  private val entities = linkedMapOf<EID, Stored>()
  private var nextEid = 1L
  val entityTypes = mutableSetOf<EntityType<*>>()
  val version = MutableStateFlow(0L)

  @Synchronized
  fun <E : Entity> new(type: EntityType<E>, init: (EntityBuilder) -> Unit): E {
    val values = mutableMapOf<Attribute<*, *>, Any?>()
    init(EntityBuilder(values))
    val entity = type.constructor(nextEid++)
    entities[entity.eid] = Stored(type, entity, values)
    version.value++
    return entity
  }

  @Synchronized
  fun delete(entity: Entity) {
    entities.remove(entity.eid)
    version.value++
  }

  fun registerEntityType(type: EntityType<*>) {
    entityTypes.add(type)
  }

  internal fun values(eid: EID): Map<Attribute<*, *>, Any?> = entities.getValue(eid).values

  @Suppress("UNCHECKED_CAST")
  internal fun <E : Entity> all(type: EntityType<E>): List<E> =
    synchronized(this) { entities.values.filter { it.type == type }.map { it.entity as E } }

  internal fun find(predicate: (Map<Attribute<*, *>, Any?>) -> Boolean): Entity? =
    synchronized(this) { entities.values.firstOrNull { predicate(it.values) }?.entity }
}
