/*
 * Presents classes with the class icon, a "class" prefix and template text.
 */
package fleet.language.cpp.aspects

import fleet.frontend.icons.IconKeys

object CppClassPresentation : CppClassLikePresentation(IconKeys.Nodes.`class`, prefix = "class")
