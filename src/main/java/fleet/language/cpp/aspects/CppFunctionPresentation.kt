/*
 * Presents free functions using the function node icon.
 */
package fleet.language.cpp.aspects

import fleet.frontend.icons.IconKeys

internal object CppFunctionPresentation : CppFunctionLikePresentation(IconKeys.Nodes.function)
