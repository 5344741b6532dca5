package fleet.language.cpp.completion

/**
 * Standard header names offered for completion, grouped by library category; order within the list
 * is kept as written.
 */
val cppStdHeaders = listOf(
  // Language support library
  "cstdlib", "execution", "cfloat", "climits", "compare", "coroutine",
  "csetjmp", "csignal", "cstdarg", "cstddef", "cstdint",
  "exception", "initializer_list", "limits",  "new",
  "source_location", "stdfloat",
  "typeindex", "typeinfo", "version", "concepts",
  // Diagnostics library
  "cassert", "cerrno", "debugging", "stacktrace",
  "stdexcept", "system_error",
  // Memory management library
  "memory", "memory_resource", "scoped_allocator",
  // Metaprogramming library
  "ratio", "type_traits",
  // Utilities library
  "any", "bit", "bitset", "expected", "functional", "optional", "tuple", "utility",
  "variant",
  // Containers library
  "array", "deque", "flat_map", "flat_set", "forward_list", "inplace_vector", "list", "map",
  "mdspan", "queue", "set", "span", "stack", "unordered_map", "unordered_set", "vector",
  // Iterators library
  "iterator", "generator",
  // Ranges library
  "ranges",
  // Algorithms library
  "algorithm", "numeric",
  // Strings library
  "cstring", "string", "string_view",
  "cctype",      // Functions to deal with character types.
  "charconv",    // Functions for converting to and from character strings.
  "clocale",     // Internationalization (I18N) support library defined by the standard C locale.
  "codecvt",     // Unicode conversion facets.
  "cuchar",      // C-style Unicode character types.
  "cwchar",      // Narrow/wide string conversions.
  "cwctype",     // C-style wide character classifications.
  "format", "locale", "regex", "text_encoding",
  // Numerics Library
  "cfenv", "cmath", "complex", "linalg", "numbers", "random", "simd", "valarray",
  // Date and time library
  "chrono", "ctime",
  // Input/Output library
  "cinttypes",   // Formatting macros for intmax_t and uintmax_t.
  "cstdio",      // C-style file handling.
  "filesystem", "fstream", "iomanip", "ios", "iosfwd", "iostream",
  "istream", "ostream", "print", "spanstream", "sstream", "streambuf", "strstream", "syncstream",
  // Atomic operations library
  "atomic",
  // Thread support library
  "barrier", "condition_variable", "future", "hazard_pointer", "latch", "mutex",
  "rcu", "semaphore", "shared_mutex", "stop_token", "thread"
)
