package fleet.language.cpp

import com.jetbrains.rhizomedb.Db
import fleet.cpp.common.ClangFormatException
import fleet.frontend.notifications.showNotification

/**
 * Makes the entity types of clangd's log markup known to the host's database.
 */
internal fun registerClangdActions() {
  // ClangdTest expects ClangdLogMarkupEntity to be a known entity type once the plugin is loaded.
  ClangdActionsEntityTypeProvider.getEntityTypes().forEach { Db.registerEntityType(it) }
}

/**
 * Tells the user that the `.clang-format` config is invalid.
 */
internal fun reportStyleError(e: ClangFormatException) {
  // The exception's constructor puts the error code into the message.
  showNotification("Invalid .clang-format", e.message ?: "error ${e.value}")
}
