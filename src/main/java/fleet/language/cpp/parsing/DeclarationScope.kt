/*
 * Five declaration scope values, with no state or behavior.
 */
package fleet.language.cpp.parsing

enum class DeclarationScope {
    File,
    Type,
    Body,
    Statement,
    TemplateArgs
}
