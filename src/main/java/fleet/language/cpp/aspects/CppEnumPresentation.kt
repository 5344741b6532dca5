/*
 * Presents enums with the enum icon and an "enum" prefix, without template text.
 */
package fleet.language.cpp.aspects

import fleet.frontend.icons.IconKeys

object CppEnumPresentation : CppClassLikePresentation(IconKeys.Nodes.enum, prefix = "enum", showTemplate = false)
