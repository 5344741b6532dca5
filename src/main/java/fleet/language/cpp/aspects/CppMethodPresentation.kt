/*
 * Presents methods using the method node icon.
 */
package fleet.language.cpp.aspects

import fleet.frontend.icons.IconKeys

internal object CppMethodPresentation : CppFunctionLikePresentation(IconKeys.Nodes.method)
