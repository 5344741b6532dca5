/*
 * Declares the C++ keyword, soft-keyword and extra token element types that the base CppTokenTypes
 * lacks, and groups them with base tokens into TokenSets for membership tests. The token types
 * come first and each set is built from them afterwards, so every set holds the same shared
 * instances. EXTENDED_KEYWORDS gathers the new keywords, and ALL_KEYWORDS joins that set with the
 * base non-type keywords and simple type specifiers. The smaller sets pick out roles: value
 * keywords, call-chain separators, access specifiers, integral modifiers, casts and soft keywords.
 */
package fleet.language.cpp.parsing

import com.cpp.lexer.CppElementType
import com.cpp.lexer.CppKeywordElementType
import com.cpp.lexer.CppPunctuatorElementType
import com.cpp.lexer.CppTokenTypes
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Implementing CppTokenTypes lets the later sets name base tokens such as CLASS_KEYWORD or
 * UNSIGNED_KEYWORD without qualification. As an object, it has one instance, so each token type
 * below exists exactly once.
 */
object CppTokenTypesExt : CppTokenTypes {
  /**
   * Each keyword is its own CppKeywordElementType named after its field. A keyword added here must
   * also be listed in EXTENDED_KEYWORDS, or it will be missing from ALL_KEYWORDS, since that set
   * is built only from the three sets and not from these fields.
   */
  val ALIGNAS_KEYWORD: CppKeywordElementType = CppKeywordElementType("ALIGNAS_KEYWORD")
  val ALIGNOF_KEYWORD: CppKeywordElementType = CppKeywordElementType("ALIGNOF_KEYWORD")
  val CONCEPT_KEYWORD: CppKeywordElementType = CppKeywordElementType("CONCEPT_KEYWORD")
  val CONSTEVAL_KEYWORD: CppKeywordElementType = CppKeywordElementType("CONSTEVAL_KEYWORD")
  val CONSTEXPR_KEYWORD: CppKeywordElementType = CppKeywordElementType("CONSTEXPR_KEYWORD")
  val CONSTINIT_KEYWORD: CppKeywordElementType = CppKeywordElementType("CONSTINIT_KEYWORD")
  val CONST_CAST_KEYWORD: CppKeywordElementType = CppKeywordElementType("CONST_CAST_KEYWORD")
  val CONST_KEYWORD: CppKeywordElementType = CppKeywordElementType("CONST_KEYWORD")
  val CO_AWAIT_KEYWORD: CppKeywordElementType = CppKeywordElementType("CO_AWAIT_KEYWORD")
  val CO_RETURN_KEYWORD: CppKeywordElementType = CppKeywordElementType("CO_RETURN_KEYWORD")
  val CO_YIELD_KEYWORD: CppKeywordElementType = CppKeywordElementType("CO_YIELD_KEYWORD")
  val DECLTYPE_KEYWORD: CppKeywordElementType = CppKeywordElementType("DECLTYPE_KEYWORD")
  val DELETE_KEYWORD: CppKeywordElementType = CppKeywordElementType("DELETE_KEYWORD")
  val DYNAMIC_CAST_KEYWORD: CppKeywordElementType = CppKeywordElementType("DYNAMIC_CAST_KEYWORD")
  val EXPLICIT_KEYWORD: CppKeywordElementType = CppKeywordElementType("EXPLICIT_KEYWORD")
  val EXPORT_KEYWORD: CppKeywordElementType = CppKeywordElementType("EXPORT_KEYWORD")
  val EXTERN_KEYWORD: CppKeywordElementType = CppKeywordElementType("EXTERN_KEYWORD")
  val FALSE_KEYWORD: CppKeywordElementType = CppKeywordElementType("FALSE_KEYWORD")
  val FRIEND_KEYWORD: CppKeywordElementType = CppKeywordElementType("FRIEND_KEYWORD")
  val GOTO_KEYWORD: CppKeywordElementType = CppKeywordElementType("GOTO_KEYWORD")
  val INLINE_KEYWORD: CppKeywordElementType = CppKeywordElementType("INLINE_KEYWORD")
  val MUTABLE_KEYWORD: CppKeywordElementType = CppKeywordElementType("MUTABLE_KEYWORD")
  val NEW_KEYWORD: CppKeywordElementType = CppKeywordElementType("NEW_KEYWORD")
  val NOEXCEPT_KEYWORD: CppKeywordElementType = CppKeywordElementType("NOEXCEPT_KEYWORD")
  val NULLPTR_KEYWORD: CppKeywordElementType = CppKeywordElementType("NULLPTR_KEYWORD")
  val OPERATOR_KEYWORD: CppKeywordElementType = CppKeywordElementType("OPERATOR_KEYWORD")
  val REGISTER_KEYWORD: CppKeywordElementType = CppKeywordElementType("REGISTER_KEYWORD")
  val REINTERPRET_CAST_KEYWORD: CppKeywordElementType = CppKeywordElementType("REINTERPRET_CAST_KEYWORD")
  val REQUIRES_KEYWORD: CppKeywordElementType = CppKeywordElementType("REQUIRES_KEYWORD")
  val SIZEOF_KEYWORD: CppKeywordElementType = CppKeywordElementType("SIZEOF_KEYWORD")
  val STATIC_ASSERT_KEYWORD: CppKeywordElementType = CppKeywordElementType("STATIC_ASSERT_KEYWORD")
  val STATIC_CAST_KEYWORD: CppKeywordElementType = CppKeywordElementType("STATIC_CAST_KEYWORD")
  val STATIC_KEYWORD: CppKeywordElementType = CppKeywordElementType("STATIC_KEYWORD")
  val TEMPLATE_KEYWORD: CppKeywordElementType = CppKeywordElementType("TEMPLATE_KEYWORD")

  val THIS_KEYWORD: CppKeywordElementType = CppKeywordElementType("THIS_KEYWORD")
  val THREAD_LOCAL_KEYWORD: CppKeywordElementType = CppKeywordElementType("THREAD_LOCAL_KEYWORD")
  val THROW_KEYWORD: CppKeywordElementType = CppKeywordElementType("THROW_KEYWORD")
  val TRUE_KEYWORD: CppKeywordElementType = CppKeywordElementType("TRUE_KEYWORD")

  val TYPEID_KEYWORD: CppKeywordElementType = CppKeywordElementType("TYPEID_KEYWORD")
  val TYPENAME_KEYWORD: CppKeywordElementType = CppKeywordElementType("TYPENAME_KEYWORD")
  val UNION_KEYWORD: CppKeywordElementType = CppKeywordElementType("UNION_KEYWORD")
  val USING_KEYWORD: CppKeywordElementType = CppKeywordElementType("USING_KEYWORD")
  val VIRTUAL_KEYWORD: CppKeywordElementType = CppKeywordElementType("VIRTUAL_KEYWORD")
  val VOLATILE_KEYWORD: CppKeywordElementType = CppKeywordElementType("VOLATILE_KEYWORD")

  //special
  val FINAL_KEYWORD: CppSoftKeywordType = CppSoftKeywordType("FINAL_KEYWORD", "final")
  /**
   * Unlike the keyword types above, the two soft keywords carry their source text ("final",
   * "override") beside the name. They are kept out of EXTENDED_KEYWORDS and appear only in
   * SOFT_KEYWORDS, so ALL_KEYWORDS does not contain them.
   */
  val OVERRIDE_KEYWORD: CppSoftKeywordType = CppSoftKeywordType("OVERRIDE_KEYWORD", "override")

  //Other tokens
  val UDL_SUFFIX: CppElementType = CppElementType("UDL_SUFFIX")
  /**
   * The three-way comparison punctuator is built from its literal text "<=>" rather than from a
   * name. Neither it nor UDL_SUFFIX belongs to any set in this object.
   */
  val SPACESHIP: CppPunctuatorElementType = CppPunctuatorElementType("<=>")

  /**
   * Lists all 44 keyword types declared above, in the same order. It must stay below them, because
   * the properties of an object are initialized top to bottom. A reference to a property declared
   * further down would still be null at this point, and the set would capture that null instead of
   * the token.
   */
  val EXTENDED_KEYWORDS: TokenSet = TokenSet.create(
    ALIGNAS_KEYWORD,
    ALIGNOF_KEYWORD,
    CONCEPT_KEYWORD,
    CONSTEVAL_KEYWORD,
    CONSTEXPR_KEYWORD,
    CONSTINIT_KEYWORD,
    CONST_CAST_KEYWORD,
    CONST_KEYWORD,
    CO_AWAIT_KEYWORD,
    CO_RETURN_KEYWORD,
    CO_YIELD_KEYWORD,
    DECLTYPE_KEYWORD,
    DELETE_KEYWORD,
    DYNAMIC_CAST_KEYWORD,
    EXPLICIT_KEYWORD,
    EXPORT_KEYWORD,
    EXTERN_KEYWORD,
    FALSE_KEYWORD,
    FRIEND_KEYWORD,
    GOTO_KEYWORD,
    INLINE_KEYWORD,
    MUTABLE_KEYWORD,
    NEW_KEYWORD,
    NOEXCEPT_KEYWORD,
    NULLPTR_KEYWORD,
    OPERATOR_KEYWORD,
    REGISTER_KEYWORD,
    REINTERPRET_CAST_KEYWORD,
    REQUIRES_KEYWORD,
    SIZEOF_KEYWORD,
    STATIC_ASSERT_KEYWORD,
    STATIC_CAST_KEYWORD,
    STATIC_KEYWORD,
    TEMPLATE_KEYWORD,
    THIS_KEYWORD,
    THREAD_LOCAL_KEYWORD,
    THROW_KEYWORD,
    TRUE_KEYWORD,
    TYPEID_KEYWORD,
    TYPENAME_KEYWORD,
    UNION_KEYWORD,
    USING_KEYWORD,
    VIRTUAL_KEYWORD,
    VOLATILE_KEYWORD,
  )

  /**
   * Membership separates the two groups of keywords: SOFT_KEYWORDS.contains(FINAL_KEYWORD) is
   * true, while ALL_KEYWORDS.contains(FINAL_KEYWORD) is false, since neither EXTENDED_KEYWORDS nor
   * the base sets include it.
   */
  val SOFT_KEYWORDS: TokenSet = TokenSet.create(
    FINAL_KEYWORD,
    OVERRIDE_KEYWORD
  )

  /**
   * Set of keywords that are definitely not types.
   */
  val NON_TYPE_KEYWORDS: TokenSet = TokenSet.create(
    CLASS_KEYWORD,
    STRUCT_KEYWORD,
    ENUM_KEYWORD,
    NAMESPACE_CPP_KEYWORD,
    UNKNOWN_KEYWORD,
    AUTO_KEYWORD,
    CASE_KEYWORD,
    DEFAULT_KEYWORD,
    IF_KEYWORD,
    WHILE_KEYWORD,
    CATCH_KEYWORD,
    ELSE_KEYWORD,
    FOR_KEYWORD,
    DO_KEYWORD,
    TRY_KEYWORD,
    RETURN_KEYWORD,
    BREAK_KEYWORD,
    CONTINUE_KEYWORD,
    PUBLIC_KEYWORD,
    PROTECTED_KEYWORD,
    PRIVATE_KEYWORD,
    REQUIRED_KEYWORD,
    TYPEDEF_KEYWORD,
    SWITCH_KEYWORD
  )

  /**
   * Complete set of keywords the language knows.
   */
  val ALL_KEYWORDS: TokenSet = TokenSet.orSet(NON_TYPE_KEYWORDS, CppTokenTypes.SIMPLE_TYPE_SPECIFIERS, EXTENDED_KEYWORDS)

  /**
   * Keywords that stand for a value in an expression.
   */
  val EXPRESSION_REMAPPABLE_KEYWORDS: TokenSet = TokenSet.create(THIS_KEYWORD, TRUE_KEYWORD, FALSE_KEYWORD, NULLPTR_KEYWORD)

  /**
   * Tokens that separate the parts of a call chain.
   */
  val CALL_CHAIN_DELIMITERS: TokenSet = TokenSet.create(CppTokenTypes.DOT, CppTokenTypes.DEREF, CppTokenTypes.COLON2X)

  /**
   * Access specifier keywords.
   */
  val ACCESS_SPECIFIERS: TokenSet = TokenSet.create(PUBLIC_KEYWORD, PROTECTED_KEYWORD, PRIVATE_KEYWORD)

  /**
   * Keywords that contribute to modifying an integral type
   */
  val INTEGRAL_TYPE_MODIFIERS: TokenSet = TokenSet.create(UNSIGNED_KEYWORD, SIGNED_KEYWORD, SHORT_KEYWORD, LONG_KEYWORD)

  /**
   * The four named casts are a subset of EXTENDED_KEYWORDS, so each one also tests true against
   * ALL_KEYWORDS. The C-style cast has no keyword and so has no entry here.
   */
  val CAST_KEYWORDS: TokenSet = TokenSet.create(CONST_CAST_KEYWORD, DYNAMIC_CAST_KEYWORD, REINTERPRET_CAST_KEYWORD, STATIC_CAST_KEYWORD)
}
