/*
 * Presents union declarations through CppClassLikePresentation with the enum icon and the label
 * "union".
 */
package fleet.language.cpp.aspects

import fleet.frontend.icons.IconKeys

object CppUnionPresentation : CppClassLikePresentation(IconKeys.Nodes.enum, "union")
