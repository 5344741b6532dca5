package fleet.language.cpp

import fleet.frontend.lang.LangPeculiarities

/**
 * C and C++ keep the host's defaults.
 */
internal object CppLangPeculiarities : LangPeculiarities
