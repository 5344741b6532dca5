/*
 * Extension helpers on PsiBuilder that consume qualifier keywords such as const and volatile,
 * either one token or a whole run.
 */
package fleet.language.cpp.parsing

import fleet.com.intellij.lang.PsiBuilder

fun PsiBuilder.tryScanCVQualifier() =
    tryEatAnyToken(
        CppTokenTypesExt.CONST_KEYWORD, CppTokenTypesExt.CONSTEVAL_KEYWORD, CppTokenTypesExt.CONSTEXPR_KEYWORD, CppTokenTypesExt.CONSTINIT_KEYWORD, CppTokenTypesExt.VOLATILE_KEYWORD
    )

fun PsiBuilder.tryScanCVQualifiers(): Boolean {
    forcePsiCachesWorkaround()

    val startPos = currentOffset
    var currentPos = currentOffset

    // The offset check ends the loop if a step eats nothing. The result is true only if the offset
    // moved.
    while (tryScanCVQualifier() && currentPos != currentOffset) {
        forcePsiCachesWorkaround()
        currentPos = currentOffset
    }

    return currentPos > startPos
}
