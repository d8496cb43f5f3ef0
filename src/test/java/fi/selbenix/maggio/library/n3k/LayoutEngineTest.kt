/*
 * Exercises the layout engine from JSON specifications. It parses a LayoutSpecification with the
 * project's Gson adapters, lays a list of news items out on a 420 by 800 light-mode view, and
 * checks the frames of the positioned items. Expression tests evaluate parsed ExpressionTreeNode
 * trees in a DefaultContext whose namespace holds the standard functions plus macros built from
 * the specification's templates. The layout helper wires ScreenLayouter, PlacementCalculator and
 * SizeCalculator into a Driver, which returns one list of positioned items per row. The error
 * tests pin down which exception each kind of bad input raises, whether during evaluation or
 * during parsing.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.LocaleContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LayoutEngineTest {
    private val gson = registerTypeAdapters(GsonBuilder()).create()
    /**
     * Every asset lookup returns null, so no layout here depends on bundled files.
     */
    private val assets = AssetAccess({ null }, { null }, { null })
    private val environment = object : FunctionEnvironment {
        override val locale: Locale = Locale.US
        override fun isSignedIn() = false
    }

    @Before
    fun configureLocale() {
        // LocaleContextHolder is process-wide. It is configured only when reading its context
        // fails, so later tests reuse the first setup.
        if (runCatching { LocaleContextHolder.INSTANCE.localeContext }.isFailure) {
            LocaleContextHolder.INSTANCE.configure(RuntimeEnvironment.getApplication(), Locale.US)
        }
    }

    private fun spec(json: String): LayoutSpecification = gson.fromJson(json, LayoutSpecification::class.java)

    private fun expression(json: String): ExpressionTreeNode = gson.fromJson(json, ExpressionTreeNode::class.java)

    /**
     * Defaults to an empty specification, which gives a namespace of only the standard functions
     * and no template macros.
     */
    private fun context(layoutSpec: LayoutSpecification = spec("{}")) = DefaultContext(
        assets, DateFormatters.makeFromLayoutSpec(layoutSpec), Fonts.make(layoutSpec), ValueScaler(1.0, 1.0),
        MapNamespace(makeStandardFunctionsMap(environment) + makeMacrosDict(listOf(layoutSpec.templates))), TypefaceMetrics(),
    )

    /**
     * All calculators share the same log, formatters, metrics and screen layouter. The !! fails
     * the test if ScreenLayouter.make returns null.
     */
    private fun layout(layoutSpec: LayoutSpecification, items: List<NewsItem>): List<List<ListPositionedItem>> {
        val log = StylingLog()
        // Scale 1.0 maps specification values one to one onto the asserted frame numbers.
        val viewInfo = ViewInfo(ColorMode.LIGHT, 1.0, LayoutRect(0.0, 0.0, 420.0, 800.0))
        val formatters = DateFormatters.makeFromLayoutSpec(layoutSpec)
        val metrics = TypefaceMetrics()
        val screen = ScreenLayouter.make(assets, formatters, environment, layoutSpec, log, FeedSectionInfo(NewsFeedSection(null, "front")), viewInfo, 1.0, metrics)!!
        val scaler = ValueScaler(viewInfo.scale, 1.0)
        val context = DefaultContext(assets, formatters, Fonts(listOf()), scaler, EmptyNamespace, metrics)
        val placement = PlacementCalculator(assets, formatters, environment, layoutSpec, log, PlaceCalc(context), screen.makeRounder(), scaler, screen, metrics)
        val sizes = SizeCalculator.make(
            object : NewsArticleDateFormatting { override fun formatDate(article: NewsArticle): String? = null },
            assets, formatters, environment, layoutSpec, log, scaler, screen, metrics, viewInfo, SavedArticles(),
        )
        return Driver(ColumnPositionCalculator(screen), log, placement, screen, sizes).process(items, layoutSpec)
    }

    @Test
    fun feedIsLaidOutInColumnsFromTheSpecification() {
        val layoutSpec = spec(
            """{
              "screenLayouts": [{"conditional": {"op": ">", "lhs": {"ref": "view.width"}, "rhs": 0},
                "numberOfColumns": 2, "columnSpacing": 10, "horizontalMargin": 20, "topMargin": 5}],
              "articleLayouts": [
                {"conditional": {"op": "==", "lhs": {"ref": "self.article.list_layout_style"}, "rhs": "big"},
                 "content": {"columnSpan": 2, "height": 100, "bindings": [], "squeezeOrder": [],
                   "content": {"content": [{"rectangle": {"id": "band", "height": 40}}]}}},
                {"conditional": true,
                 "content": {"columnSpan": 1, "float": "l", "padding": {"all": 5}, "bindings": [], "squeezeOrder": [],
                   "content": {"content": [
                     {"rectangle": {"height": {"op": "*", "lhs": {"ref": "self.availableWidth"}, "rhs": 0.5}}},
                     {"rectangle": {"width": 30, "height": 20}}]}}}]
            }"""
        )
        val feed = listOf(
            NewsArticle(title = "Lead", feedPublisherId = "a", layoutStyle = "big"),
            NewsArticle(title = "Second", feedPublisherId = "b", layoutStyle = "small"),
            NewsArticle(title = "Third", feedPublisherId = "c", layoutStyle = "small"),
        )

        val rows = layout(layoutSpec, feed)

        // The big lead fills the first row by spanning both columns, and the two small articles
        // share the second row.
        assertEquals(listOf(1, 2), rows.map { it.size })
        val (lead, second, third) = rows.flatten().map { it.positionedItem }
        // Content width is 420 minus two margins of 20, which is 380. The item starts at x 20 and
        // at the top margin y 5, and its height 100 comes from the layout.
        assertEquals(LayoutRect(20.0, 5.0, 380.0, 100.0), lead.frame)
        assertEquals(LayoutRect(0.0, 0.0, 380.0, 40.0), lead.children.single().frame)
        // Each column is (380 - 10) / 2 = 185 wide, and the row starts at 5 + 100 = 105. With
        // padding 5 the inner width is 175, so the first rectangle is 175 * 0.5 = 87.5, rounded to
        // 88. The second rectangle sits at 5 + 88 = 93, and the item is 5 + 88 + 20 + 5 = 118
        // tall.
        assertEquals(LayoutRect(20.0, 105.0, 185.0, 118.0), second.frame)
        assertEquals(listOf(LayoutRect(5.0, 5.0, 175.0, 88.0), LayoutRect(5.0, 93.0, 30.0, 20.0)), second.children.map { it.frame })
        // The second column starts at 20 + 185 + 10 = 215.
        assertEquals(LayoutRect(215.0, 105.0, 185.0, 118.0), third.frame)
    }

    @Test
    fun carouselGetsItsTitleAndCardsOfOneHeight() {
        val layoutSpec = spec(
            """{
              "screenLayouts": [{"conditional": true, "numberOfColumns": 2, "columnSpacing": 10, "horizontalMargin": 20, "topMargin": 5}],
              "layoutModifiers": {"forceUniformHeightInCarousel": true},
              "titleLayouts": [{"conditional": {"op": "==", "lhs": {"ref": "self.titleInfo.type"}, "rhs": "carousel"},
                "content": {"columnSpan": 2, "bindings": [], "squeezeOrder": [], "content": {"content": [{"rectangle": {"height": 30}}]}}}],
              "articleLayouts": [{"conditional": true,
                "content": {"columnSpan": 1, "height": {"ref": "self.article.image_height"}, "bindings": [], "squeezeOrder": [],
                  "content": {"content": [{"rectangle": {"height": 10}}]}}}]
            }"""
        )
        // All three cards share the collection title Picks and the carousel_card style, so they
        // form one carousel with a title row above it.
        val feed = listOf(120, 180, 150).mapIndexed { i, height ->
            NewsArticle(feedPublisherId = "c$i", feedOriginalIndex = i, layoutStyle = "carousel_card", collectionTitle = "Picks", imageHeight = height)
        }

        val rows = layout(layoutSpec, feed).map { row -> row.map { it.positionedItem.frame } }

        assertEquals(listOf(LayoutRect(20.0, 5.0, 380.0, 30.0)), rows[0])
        // Cards step along x by 185, starting at the margin of 20, so the last one starts at 390.
        assertEquals(listOf(20.0, 205.0, 390.0), rows[1].map { it.x })
        // Cards start right under the 30 tall title: 5 + 30 = 35.
        assertEquals(listOf(35.0, 35.0, 35.0), rows[1].map { it.y })
        // The image heights are 120, 180 and 150. forceUniformHeightInCarousel gives every card
        // the largest, 180.
        assertEquals(listOf(180.0, 180.0, 180.0), rows[1].map { it.height })
    }

    @Test
    fun expressionsEvaluateEachOperatorFamily() {
        val context = context()
        fun eval(json: String) = evaluate(expression(json), context)

        // Integer operands stay integers, so 2 + 3 * 4 is 14, while 7 / 2 yields the double 3.5.
        assertEquals(14, eval("""{"op": "+", "lhs": 2, "rhs": {"op": "*", "lhs": 3, "rhs": 4}}"""))
        assertEquals(3.5, eval("""{"op": "/", "lhs": 7, "rhs": 2}"""))
        // + with a string operand concatenates, and <= compares an int with a double by value.
        assertEquals("a1", eval("""{"op": "+", "lhs": "a", "rhs": 1}"""))
        assertEquals(true, eval("""{"op": "<=", "lhs": 3, "rhs": 3.0}"""))
        assertEquals(true, eval("""{"op": "!=", "lhs": "x", "rhs": "y"}"""))
        // The right side of && is not evaluated when the left side decides, so the unknown
        // function is never called.
        assertEquals(false, eval("""{"op": "&&", "lhs": false, "rhs": {"call": "nowhere"}}"""))
        assertEquals(true, eval("""{"op": "||", "lhs": false, "rhs": {"op": ">", "lhs": 2, "rhs": 1}}"""))
        // ?? falls back to 5 when the left side is missing. Arithmetic on a missing value, on the
        // next line, gives null instead of an error.
        assertEquals(5, eval("""{"op": "??", "lhs": {"ref": "missing"}, "rhs": 5}"""))
        assertEquals(null, eval("""{"op": "-", "lhs": {"ref": "missing"}, "rhs": 5}"""))
        // max returns a double even for integer arguments.
        assertEquals(2.0, eval("""{"call": "max", "args": [1, 2]}"""))
    }

    @Test
    fun templatesAndMacrosBindTheirArguments() {
        val context = context(spec("""{"templates": {"twice": {"parameters": ["x"],
            "body": {"expression": {"op": "*", "lhs": {"ref": "x"}, "rhs": 2}}}}}"""))

        // The template binds its parameter x to 21 and returns 21 * 2.
        assertEquals(42, evaluate(expression("""{"call": "twice", "args": [21]}"""), context))
        // if evaluates only the chosen branch, so the unknown call in the else position is never
        // run.
        assertEquals("yes", evaluate(expression("""{"call": "if", "args": [true, "yes", {"call": "nowhere"}]}"""), context))
        // filter binds each list entry to element and keeps the entries for which the predicate is
        // true.
        assertEquals(listOf(2, 3), evaluate(expression(
            """{"call": "filter", "args": [[1, 2, 3], {"op": ">", "lhs": {"ref": "element"}, "rhs": 1}]}"""), context))
    }

    @Test
    fun unknownNamesAndBadColorsAreReported() {
        val context = context()

        // An unknown function raises a MissingValue evaluation error. requireEvaluate turns a
        // missing reference into MissingRequiredValue.
        assertThrows(EvaluationError.MissingValue::class.java) { evaluate(expression("""{"call": "nowhere"}"""), context) }
        assertThrows(RunError.MissingRequiredValue::class.java) { requireEvaluate(expression("""{"ref": "missing"}"""), context) }
        assertThrows(RunError.ParameterConversionFailure::class.java) {
            // Five hex digits cannot be converted to a color.
            evaluate(expression("""{"call": "color", "args": ["#12345"]}"""), context)
        }
        // A bad color inside the specification is already rejected while parsing, before any
        // evaluation.
        assertThrows(JsonParseException::class.java) { spec("""{"colors": {"ink": "#zz0000"}}""") }
    }

    @Test
    fun textNodesUseTextStylesBindingsDateFormatsAndEarlierItems() {
        val layoutSpec = spec(
            """{
              "screenLayouts": [{"conditional": true, "numberOfColumns": 1, "columnSpacing": 0, "horizontalMargin": 10, "topMargin": 0}],
              "fonts": [{"family": "Body", "weight": 400, "style": "normal", "typeface": "sans-serif"}],
              "colors": {"ink": {"light": "#101010", "dark": "#F0F0F0"}},
              "textStyles": {"body": {"value": {"alignment": "left", "color": {"ref": "ink"}, "family": "Body", "size": 16, "style": "normal", "weight": 400}}},
              "dateFormats": {"short": [{"conditional": {"ref": "isDateOnlyDate"}, "dateFormat": {"pattern": "d.M.yyyy"}},
                                        {"conditional": true, "dateFormat": {"pattern": "HH:mm"}}]},
              "articleLayouts": [{"conditional": true,
                "content": {"columnSpan": 1, "squeezeOrder": [],
                  "bindings": [{"lead": {"op": "??", "lhs": {"ref": "self.article.kicker"}, "rhs": "-"}}],
                  "content": {"content": [
                    {"text": {"id": "headline", "source": {"ref": "self.article.title"}, "textStyle": {"ref": "body"}}},
                    {"text": {"source": {"ref": "lead"}, "textStyle": {"ref": "body"}, "y": {"op": "+", "lhs": {"ref": "headline.maxY"}, "rhs": 4}}},
                    {"text": {"source": {"ref": "self.article"}, "format": "short", "textStyle": {"ref": "body"}}}]}}}]
            }"""
        )
        // Calendar months are zero-based, so 4 is May and the date is 5 May 2024 at midnight.
        val date = java.util.GregorianCalendar(2024, 4, 5).time

        // One article in one column gives a single row with one item, whose children are the three
        // text nodes.
        val texts = layout(layoutSpec, listOf(NewsArticle(title = "Hello world", feedPublisherId = "a", date = date)))
            .single().single().positionedItem.children

        // The article has no kicker, so the lead binding falls back to "-". The date text shows
        // that the short format chose its d.M.yyyy branch.
        assertEquals(listOf("Hello world", "-", "5.5.2024"), texts.map { (it.displayItem as DisplayItem.Text).spannableString.toString() })
        // The second text's y is the headline's maxY plus 4, read through the headline id. The
        // third text has no y of its own and follows directly below.
        assertEquals(texts[0].frame.maxY + 4, texts[1].frame.y, 0.0)
        assertEquals(texts[1].frame.maxY, texts[2].frame.y, 0.0)
    }
}
