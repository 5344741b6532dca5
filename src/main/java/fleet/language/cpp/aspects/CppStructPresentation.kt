/*
 * Presents struct declarations through CppClassLikePresentation with the class icon and the label
 * "struct".
 */
package fleet.language.cpp.aspects

import fleet.frontend.icons.IconKeys

object CppStructPresentation : CppClassLikePresentation(IconKeys.Nodes.`class`,"struct")
