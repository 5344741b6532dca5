/*
 * Its name gets a CppSoftKeyword: prefix, so name "final" becomes "CppSoftKeyword:final".
 */
package fleet.language.cpp.parsing

class CppSoftKeywordType(name: String, repr: String) : CppRemappableKeywordType("CppSoftKeyword:$name", repr)
