package fleet.language.cpp

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.AspectId
import fleet.frontend.lang.aspectOf
import fleet.frontend.lang.forLanguage
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.loadPlugin
import fleet.lang.intellij.common.MarkersIntellijParser

/** The plug-in loaded into the host stand-in once for all tests, as the host loads it. */
val host: ContributionScope by lazy { loadPlugin(CppPlugin()) }

/**
 * !! fails the test at once if the kind is not registered for cppLanguageId.
 */
fun <T> registered(kind: String): T = host.forLanguage<T>(kind, cppLanguageId)!!

fun parse(text: String): SyntaxNode = registered<MarkersIntellijParser>("parser").parse(text)

/**
 * Pre-order with the root included: each node comes before its children.
 */
fun allNodes(node: SyntaxNode): List<SyntaxNode> = listOf(node) + node.childNodes().flatMap { allNodes(it) }

/** Each node of the text that has the aspect, with the aspect. */
fun <T> aspects(text: String, aspect: AspectId<T>): List<Pair<SyntaxNode, T>> =
  allNodes(parse(text)).mapNotNull { node -> aspectOf(aspect, node.type)?.let { node to it } }
