/*
 * Registers C, C++ and CUDA support when the plugin loads: file media types, a text-based language
 * detector, and parser, highlighting, indentation, commenting and typing hooks all keyed by the
 * single cppLanguageId. Each of the three media types is then tied to a clangd ad-hoc project
 * configurator. Clangd actions, a project-configuration fix, UI settings and a settings worker are
 * added last.
 */
package fleet.language.cpp

import fleet.common.fus.eventLogGroup
import fleet.common.language.FileNameMatcher
import fleet.cpp.common.CLANGD_CONFIGURATOR_ID
import fleet.cpp.common.ClangdIndexerReports
import fleet.dock.connectors.fus.FusApiKind
import fleet.frontend.code.formatter.api.registerThirdPartyFormatter
import fleet.frontend.document.languageDetector
import fleet.frontend.editor.typing.typingAssists
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.commenter
import fleet.frontend.lang.frontendMarkup
import fleet.frontend.lang.indenter
import fleet.frontend.lang.langPeculiarities
import fleet.frontend.lang.nodeAspects
import fleet.frontend.lang.nodeHighlighter
import fleet.frontend.lang.parser
import fleet.frontend.lang.semanticHighlightingMapper
import fleet.frontend.language.registerMediaType
import fleet.frontend.settings.settings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.lang.intellij.frontend.IJLangCleaner
import fleet.lang.intellij.frontend.intellijDefaultFrontendMarkupHighlighter
import fleet.language.cpp.typing.CppCommenter
import fleet.language.cpp.typing.cppTypingAssists
import fleet.plugins.smartMode.common.api.AdhocProjectConfiguration
import fleet.plugins.smartMode.common.api.adhocProjectConfigurator

/**
 * Exposes no API value, hence Unit; the companion object doubles as the plugin key.
 */
class CppPlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = Companion

  override fun ContributionScope.load(pluginScope: PluginScope) {
    // class loader of this plugin, handed to the IntelliJ language cleaner
    val loader = object {}.javaClass.classLoader
    new(IJLangCleaner) {
      // The `!!` throws if the class loader is null, which stops the whole load at this point.
      it[IJLangCleaner.loaderAttr] = loader!!
    }

    // The h extension appears both here and in the C++ list below, so headers match two media
    // types.
    registerMediaType(
      fileNameMatcher = arrayOf(
        FileNameMatcher.Extension("c"),
        FileNameMatcher.Extension("h")
      ),
      mediaTypeName = CMediaType,
      defaultLanguageId = cppLanguageId,
      iconKey = IconKeys.FileTypes.c,
      displayName = "C",
      fallbackExtensions = "c"
    )

    // The m and mm extensions are grouped under C++ here.
    registerMediaType(
      fileNameMatcher = arrayOf(
        FileNameMatcher.Extension("cc"),
        FileNameMatcher.Extension("cpp"),
        FileNameMatcher.Extension("cxx"),
        FileNameMatcher.Extension("m"),
        FileNameMatcher.Extension("mm"),
        FileNameMatcher.Extension("h"),
        FileNameMatcher.Extension("hpp"),
        FileNameMatcher.Extension("hxx"),
      ),
      mediaTypeName = CppMediaType,
      defaultLanguageId = cppLanguageId,
      iconKey = IconKeys.FileTypes.cpp,
      displayName = "C++",
      fallbackExtensions = "cpp"
    )

    registerMediaType(
      fileNameMatcher = arrayOf(
        FileNameMatcher.Extension("cu"),
        FileNameMatcher.Extension("cuh"),
      ),
      mediaTypeName = CudaMediaType,
      defaultLanguageId = cppLanguageId,
      iconKey = IconKeys.FileTypes.cuda,
      displayName = "CUDA",
      fallbackExtensions = "cuda"
    )

    // Decides the language from the document's text; only the deprecation warning of
    // detectCppLanguage is suppressed.
    languageDetector(200) {
      @Suppress("DEPRECATION")
      detectCppLanguage(it.text)
    }

    parser(cppLanguageId, cppParser)
    nodeHighlighter(cppLanguageId, ::cppNodeHighlighter)
    semanticHighlightingMapper(cppLanguageId, CppHighlightingMapper())
    frontendMarkup(cppLanguageId, ::intellijDefaultFrontendMarkupHighlighter)

    // Built once with the plugin scope, so indenting and the external clang-format entry share one
    // instance and its state.
    val clangFormatter = ClangFormatIndenter(pluginScope)
    indenter(cppLanguageId, clangFormatter)
    langPeculiarities(cppLanguageId, CppLangPeculiarities)
    registerThirdPartyFormatter("clang-format", clangFormatter)

    commenter(cppLanguageId, CppCommenter())

    typingAssists(cppLanguageId, cppTypingAssists)
    nodeAspects { cppNodeAspects() }

    eventLogGroup(ClangdIndexerReports::EventGroup, FusApiKind.Main)

    // Every media type gets the same configurator id and the same clangd name.
    for (mediaType in listOf(CMediaType, CppMediaType, CudaMediaType)) {
      adhocProjectConfigurator(mediaType) {
        AdhocProjectConfiguration(CLANGD_CONFIGURATOR_ID, "clangd")
      }
    }

    registerClangdActions()
    createConfigureProjectFix()
    settings {
      cppUiSettings(pluginScope)
    }
    worker(::addRemoveClangdSettings)
  }
}
