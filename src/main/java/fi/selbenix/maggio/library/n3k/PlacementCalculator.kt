/*
 * Turns a sequence of column-placed feed items into rows of positioned frames, recursing through
 * images, rectangles, text, styling containers and spacers. The list-level position walks the
 * items in order with one moving cursor and the bottom edges seen in the current row. It builds
 * each item a layered namespace: standard names underneath, with the item's own "self" names and a
 * shared "previous" list on top. It then hands the item's display tree to the internal position
 * dispatcher. Each coordinate comes from an expression tree: an explicit expression beats the
 * first matching positionSwitch case, which beats the incoming origin. Containers write their
 * bindings and any positioned ids back into the caller's namespace, so expressions of later
 * siblings can read them.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Collaborators shared by every layout pass. makeContext wraps a namespace for each evaluation,
 * and rounder is applied by the per-kind calculate helpers and to some frame edges in
 * positionStyling.
 */
class PlacementCalculator(
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val functionEnvironment: FunctionEnvironment,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics
) {

    /**
     * Returns one list per row. An item that does not start a new row is appended to the last row,
     * and is not added to any row when no row exists yet.
     */
    fun position(items: List<ColumnPositionedItem>): List<List<ListPositionedItem>> {
        // Working cursor for the whole pass; its x is set per item and its y only when a row
        // starts.
        val point: MutableLayoutPoint = screenLayouter.origin.toMutablePoint()
        val rows: MutableList<MutableList<ListPositionedItem>> = ArrayList()
        val fonts: Fonts = Fonts.make(layoutSpec)
        val backgroundColor: DisplayColorVariants = screenLayouter.backgroundColor

        // Built once per call and used as the bottom layer of every item's namespace.
        val namespace = makeStandardNames(
            assetAccess,
            dateFormatters,
            fonts,
            functionEnvironment,
            log,
            layoutSpec,
            scaler,
            screenLayouter,
            typefaceMetrics,
            backgroundColor
        )

        // Bottom edges (frame maxY) of the items placed since the current row began; cleared at
        // each row start.
        val rowHeight: MutableList<Double> = ArrayList()
        // Snapshots of each processed item's own names, in processing order, exposed to later
        // items as "previous". The snapshot is taken in the finally block, so an item skipped by
        // continue or one that throws still adds an entry.
        val previous: MutableList<Map<String, Any>> = ArrayList()

        for (columnItem: ColumnPositionedItem in items) {
            // The first map only describes the item for log context; the second holds the names
            // that expressions of this item resolve against, all under a single "self" entry.
            val itemContext: Pair<Map<String, Any?>, MutableMap<String, Any>> = when (val clientItem: SizedItem = columnItem.item) {
                is SizedItem.Article -> Pair(
                    mapOf(
                        "title" to (clientItem.item.articleInfo.article.title ?: "(no title)"),
                        "id" to clientItem.item.articleId,
                    ),
                    mutableMapOf<String, Any>(
                        "self" to MutableMapNamespace(
                            mutableMapOf(
                                "root" to screenLayouter,
                                "article" to EvaluationNamespaceArticleWrapper(clientItem.item.articleInfo.article),
                                "articleInfo" to clientItem.item.articleInfo,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                    assetAccess,
                                    scaler
                                ),
                                "previous" to EvaluationNamespaceCollectionWrapper(previous),
                            )
                        )
                    )
                )
                is SizedItem.Title -> Pair(
                    mapOf(
                        "title" to clientItem.item.titleInfo.title,
                        "type" to clientItem.item.titleInfo.type.toString()
                    ),
                    mutableMapOf<String, Any>(
                        "self" to MutableMapNamespace(
                            mutableMapOf(
                                "root" to screenLayouter,
                                "titleInfo" to clientItem.item.titleInfo,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(
                                    assetAccess,
                                    scaler
                                ),
                                "previous" to previous,
                            )
                        )
                    )
                )
                is SizedItem.BannerAd -> Pair(
                    emptyMap(),
                    mutableMapOf<String, Any>(
                        "self" to MutableMapNamespace(
                            mutableMapOf(
                                "root" to screenLayouter,
                                "previous" to previous,
                            )
                        )
                    )
                )
            }
            // Pushed per item and popped in the finally block, so the log context stays balanced
            // even when the item is skipped.
            log.addContext(itemContext.first)
            addDisplayItems(columnItem.displayItem, itemContext.second)
            // Standard names form the shadow layer, with the item's own mutable names on top.
            val itemNamespace: SplitNamespace = SplitNamespace(MapNamespace(namespace), itemContext.second)
            try {
                // A new row starts below the lowest bottom edge of the previous row; for the first
                // row the origin y is used. Example: previous row bottoms 120 and 180 give a new y
                // of 180.
                if (columnItem.startsNewRow) {
                    point.y = rowHeight.maxOrNull() ?: screenLayouter.origin.y
                    rowHeight.clear() // new row
                }
                // Carousel items sit side by side: the first of a group starts at column 0, and
                // each later one starts at the right edge of the last positioned item.
                if (columnItem.isInsideCarousel) {
                    if (columnItem.isFirstInGroup) {
                        point.x = screenLayouter.originX(0)
                    } else {
                        val left: ListPositionedItem? = rows.lastOrNull()?.lastOrNull()
                        // With no item to its left, a carousel item is logged and skipped; with
                        // hard assertions enabled it throws instead. Either way the finally block
                        // still runs.
                        if (left == null) {
                            log.error("isFirstInGroup was false but no previous positioned article found")
                            if (RAssert.hardAssertionsEnabled) {
                                throw AssertionError("Assertion failure!")
                            }
                            Log.error { "Assertion failure!" }
                            DebugUtils.printStackTrace(2)
                            continue
                        }
                        point.x = left.positionedItem.frame.maxX
                    }
                } else {
                    // Outside a carousel, x comes straight from the item's column.
                    point.x = screenLayouter.originX(columnItem.column)
                }
                // Top-level call: the cursor is both origin and article origin, the in-article
                // offset starts at zero, and no squeeze limits apply yet.
                val positioned: PositionedItem = position(
                    item = columnItem.displayItem,
                    origin = point,
                    parentInArticle = LayoutPoint.zero,
                    articleOrigin = point,
                    maxHeights = emptyMap(),
                    namespace = itemNamespace
                )
                val insert: ListPositionedItem = when (val clientItem = columnItem.item) {
                    is SizedItem.Article -> ListPositionedItem.Article(
                        PositionedArticle(
                            clientItem.item,
                            positioned,
                            columnItem.startsNewRow
                        )
                    )
                    is SizedItem.Title -> ListPositionedItem.SectionTitle(
                        PositionedSectionTitle(
                            clientItem.item,
                            positioned
                        )
                    )
                    is SizedItem.BannerAd -> ListPositionedItem.BannerAd(
                        PositionedBannerAd(
                            clientItem.item,
                            positioned
                        )
                    )
                }
                if (columnItem.startsNewRow) {
                    rows.add(mutableListOf(insert))
                } else {
                    rows.lastOrNull()?.add(insert)
                }
                // Recorded after the row bookkeeping so the next row start can find the lowest
                // edge.
                rowHeight.add(positioned.frame.maxY)
            } finally {
                previous.add(itemContext.second.toMutableMap())
                log.popContext()
            }
        }

        return rows
    }

    /**
     * Dispatches one display item to its kind-specific placement and returns its frame with any
     * positioned children.
     */
    internal fun position(
        item: DisplayItem,
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        articleOrigin: LayoutPoint,
        maxHeights: Map<String, Double>,
        namespace: SplitNamespace
    ): PositionedItem {
        return when (item) {
            is DisplayItem.Image -> positionImage(
                image = item,
                origin = origin,
                parentInArticle = parentInArticle,
                namespace = namespace
            )
            is DisplayItem.Styling -> positionStyling(
                styling = item,
                origin = origin,
                parentInArticle = parentInArticle,
                articleOrigin = articleOrigin,
                maxHeights = maxHeights,
                namespace = namespace
            )
            is DisplayItem.Text -> positionText(
                text = item,
                origin = origin,
                parentInArticle = parentInArticle,
                namespace = namespace
            )
            is DisplayItem.Rectangle -> positionRect(
                rectangle = item,
                origin = origin,
                parentInArticle = parentInArticle,
                namespace = namespace
            )
            // A spacer gets an empty frame at zero; positionStyling later gives spacers meaning by
            // shifting the siblings that follow them.
            DisplayItem.Spacer -> PositionedItem(
                frame = LayoutRect.zero,
                parentInArticle = LayoutPoint.zero,
                displayItem = item,
                children = emptyList()
            )
        }
    }

    /**
     * Evaluates an expression that must yield a value and converts it to a double, unrounded. Any
     * exception is logged as an error with the expression and item, and null is returned so the
     * caller falls back to its next candidate.
     */
    internal fun calculatePosition(
        expression: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace
    ): Double? {
        return try {
            val value: Any = expression.requireEvaluate(makeContext(namespace))
            value.asDouble()
        } catch (e: Exception) {
            log.error(
                "Failed to calculate position value from expression",
                e,
                mapOf<String, Any>("expression" to expression, "item" to item)
            )
            null
        }
    }

    /**
     * Like calculatePosition, but an expression that evaluates to null simply yields null, and
     * failures are logged only at debug level.
     */
    internal fun optionalCalculatePosition(
        expression: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace
    ): Double? {
        return try {
            expression.evaluate(makeContext(namespace))?.asDouble()
        } catch (e: Exception) {
            log.debug(
                "Failed to calculate optional position value from expression",
                e,
                mapOf<String, Any>("expression" to expression, "item" to item)
            )
            null
        }
    }

    // Images:

    private fun calculateImagePosition(
        item: DisplayItem.Image,
        namespace: SplitNamespace,
        expression: ExpressionTreeNode
    ): Double? =
        calculatePosition(expression, item, namespace)?.let { rounder(it) }

    /**
     * Horizontal order: image.x, then the switch x, then origin.x. Vertical: a midY from either
     * the explicit expression or the switch wins over image.y, then over the switch y, then over
     * origin.y. A midY is turned into a top edge by subtracting half the height, so midY 100 with
     * height 40 gives y 80.
     */
    private fun positionImage(
        image: DisplayItem.Image,
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        namespace: SplitNamespace
    ): PositionedItem {
        // Position expressions see the image's own size and origin through this copy, while switch
        // conditions are evaluated against the caller's namespace.
        val selfNamespace: SplitNamespace = namespace.copy()
        addToSelf(selfNamespace, image.size, origin, parentInArticle)
        val context: EvaluationContext = makeContext(namespace)
        var x: Double? = null
        var y: Double? = null
        var midY: Double? = null
        try {
            // Only the first case whose condition holds is used. If a condition throws, the
            // warning is logged and none of the switch values are set, because value errors are
            // already caught inside calculatePosition.
            image.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(context)
            }?.let {
                x = it.x?.let { x ->
                    calculateImagePosition(image, selfNamespace, x)
                }
                y = it.y?.let { y ->
                    calculateImagePosition(image, selfNamespace, y)
                }
                midY = it.midY?.let { midY ->
                    calculateImagePosition(image, selfNamespace, midY)?.let {
                        it - (image.size.height / 2.0)
                    }
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }
        val outX: Double = image.x?.let {
            calculateImagePosition(image, selfNamespace, it)
        } ?: x ?: origin.x
        val outY: Double = image.y?.let {
            calculateImagePosition(image, selfNamespace, it)
        } ?: y ?: origin.y
        // An explicit midY replaces a switch midY only when it evaluates; a failed evaluation
        // keeps the switch value.
        image.midY?.let { node: ExpressionTreeNode ->
            calculateImagePosition(image, selfNamespace, node)?.let {
                midY = it - (image.size.height / 2.0)
            }
        }
        val finalY: Double = midY ?: outY
        val positioned: PositionedItem = PositionedItem(
            frame = LayoutRect.make(
                outX,
                finalY,
                image.size
            ),
            parentInArticle = parentInArticle,
            displayItem = image,
            children = emptyList(),
        )
        // Registered in the caller's namespace, not the copy, so later siblings can refer to this
        // frame by id.
        image.id?.let {
            namespace.set(it, positioned)
        }
        return positioned
    }

    // Rectangle:

    private fun calculateRectPosition(
        rectangle: DisplayItem.Rectangle,
        namespace: SplitNamespace,
        expression: ExpressionTreeNode
    ): Double? {
        return calculatePosition(expression, rectangle, namespace)?.let { rounder(it) }
    }

    /**
     * Same precedence and switch handling as positionImage, applied to a rectangle's size.
     */
    private fun positionRect(
        rectangle: DisplayItem.Rectangle,
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        namespace: SplitNamespace
    ): PositionedItem {
        val selfNamespace: SplitNamespace = namespace.copy()
        addToSelf(selfNamespace, rectangle.size, origin, parentInArticle)
        val context: EvaluationContext = makeContext(namespace)
        var x: Double? = null
        var y: Double? = null
        var midY: Double? = null

        try {
            rectangle.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(context)
            }?.let {
                x = it.x?.let { x ->
                    calculateRectPosition(rectangle, selfNamespace, x)
                }
                y = it.y?.let { y ->
                    calculateRectPosition(rectangle, selfNamespace, y)
                }
                midY = it.midY?.let { midY ->
                    calculateRectPosition(rectangle, selfNamespace, midY)?.let {
                        it - (rectangle.size.height / 2.0)
                    }
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        val outX: Double = rectangle.x?.let {
            calculateRectPosition(rectangle, selfNamespace, it)
        } ?: x ?: origin.x
        val outY: Double = rectangle.y?.let {
            calculateRectPosition(rectangle, selfNamespace, it)
        } ?: y ?: origin.y
        rectangle.midY?.let { node: ExpressionTreeNode ->
            calculateRectPosition(rectangle, selfNamespace, node)?.let {
                midY = it - (rectangle.size.height / 2.0)
            }
        }
        val finalY: Double = midY ?: outY

        val positioned: PositionedItem = PositionedItem(
            frame = LayoutRect.make(
                outX,
                finalY,
                rectangle.size
            ),
            parentInArticle = parentInArticle,
            displayItem = rectangle,
            children = emptyList()
        )
        // Registered in the caller's namespace so later expressions can read this rectangle by id.
        rectangle.id?.let {
            namespace.set(it, positioned)
        }
        return positioned
    }

    // Container:

    internal fun positionStyling(
        styling: DisplayItem.Styling,
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        articleOrigin: LayoutPoint,
        maxHeights: Map<String, Double>,
        namespace: SplitNamespace
    ): PositionedItem {
        // Adds the styling's sizing names on top of the caller's namespace.
        val localStyleParams: SplitNamespace = SplitNamespace(shadow = namespace, names = styling.sizingNames)

        // Values bound or set while laying out this styling are kept in this nested namespace
        val bindingsNamespace: SplitNamespace = SplitNamespace(localStyleParams)

        // Bindings are prepared against a copy of the caller's namespace, before this styling's
        // self values are written below.
        val context = makeContext(namespace.copy())
        val bindings: Bindings =
            Bindings.tryWithSpecBindings(styling.bindings, log, context)

        // Self gets width and height only when they are explicit, plus the origin and translate
        // helpers based on the in-article offset, so child expressions can read them.
        modifySelf(bindingsNamespace) { selfns ->
            styling.width?.let {
                selfns["width"] = it.toDouble()
            }
            styling.height?.let {
                selfns["height"] = it.toDouble()
            }
            selfns["origin"] = origin
            selfns["defaultX"] = origin.x
            selfns["defaultY"] = origin.y
            selfns["translateX"] = makeTranslateX(parentInArticle)
            selfns["translateY"] = makeTranslateY(parentInArticle)
        }

        // The lambda's value becomes this styling's result; the squeeze branch returns a whole
        // re-layout from here instead.
        val positioned: PositionedItem = bindings.run(bindingsNamespace) { ns ->
            val self: MutableLayoutPoint = MutableLayoutPoint(
                styling.padding.left,
                styling.padding.top
            )
            // Switch conditions read the caller's namespace; the x and y values themselves are
            // evaluated in ns.
            val switchContext: EvaluationContext = makeContext(namespace)

            var x: Double? = null
            var y: Double? = null
            try {
                styling.positionSwitch?.firstOrNull {
                    it.condition.evaluateConditional(switchContext)
                }?.let {
                    x = it.x?.let { x ->
                        calculateStylingPosition(styling, ns, x)
                    }
                    y = it.y?.let { y ->
                        calculateStylingPosition(styling, ns, y)
                    }
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }
            // Precedence is styling.x, then switch x, then origin.x. outY is a var because a maxY
            // expression may move it later.
            val outX: Double = styling.x?.let {
                calculateStylingPosition(styling, ns, it)
            } ?: x ?: origin.x
            var outY: Double = styling.y?.let {
                calculateStylingPosition(styling, ns, it)
            } ?: y ?: origin.y

            // A missing self makes require throw inside the try, so the parent restore still runs
            // before the exception propagates.
            val namespaceWithSelf: EvaluationNamespaceWritable? =
                (ns.get("self") as? EvaluationNamespaceWritable)?.copy()
            val oldParent: Any? = ns.get("parent")

            try {
                require(namespaceWithSelf != null)
                // While the children are positioned, this styling's own namespace is their parent
                ns.get("parent")?.let {
                    namespaceWithSelf.set("parent", it)
                }
                ns.set("parent", namespaceWithSelf)

                // childrenToLayout is a queue; a child leaves it only once accepted, so a child
                // that wraps is laid out again. flowLinePerRowCounts holds how many children sit
                // on each flow line.
                val positionedChildren: MutableList<PositionedItem> = ArrayList()
                val childrenToLayout = styling.children.toMutableList()
                val flowLinePerRowCounts: MutableList<Int> = ArrayList()
                var mutY: Double = 0.0
                var mutX: Double = 0.0

                while (childrenToLayout.isNotEmpty()) {
                    val child: DisplayItem = childrenToLayout.first()
                    // maxHeights carries height limits chosen by a squeeze pass, keyed by node id;
                    // a child is limited only when its node is taller than its limit.
                    val maxHeight: Double? = child.nodeId?.let {
                        maxHeights[it]
                    }
                    val nodeSize: Size? = child.nodeSize
                    val displayItem: DisplayItem =
                        if (maxHeight != null && nodeSize != null && maxHeight < nodeSize.height) {
                            child.limitHeight(maxHeight)
                        } else {
                            child
                        }
                    // Children are placed relative to the padding-based cursor, and their
                    // in-article offset moves by this styling's position.
                    val positionedChild = position(
                        item = displayItem,
                        origin = self,
                        parentInArticle = parentInArticle.moving(outX, outY),
                        articleOrigin = articleOrigin,
                        maxHeights = maxHeights,
                        namespace = ns
                    )
                    val explicitSelfWidth: Double? = styling.width
                    // Flow without an explicit width falls back to stacking: the cursor y moves to
                    // the lowest child bottom so far.
                    if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && explicitSelfWidth == null) {
                        log.warn("Missing width for flowHorizontal childLayout, falling back on linearVertical")
                        self.y = maxOf(self.y, positionedChild.frame.maxY)
                    } else if (styling.childLayout is DisplayItem.Styling.ChildLayout.LinearVertical) {
                        self.y = maxOf(self.y, positionedChild.frame.maxY)
                    } else if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && explicitSelfWidth != null) {
                        val lastPositioned: PositionedItem? = positionedChildren.lastOrNull()
                        // Wrap only when the child overflows the width, another child is already
                        // placed, and the cursor is not at the line start. A lone over-wide child
                        // at the line start is accepted, which keeps the loop from repeating
                        // forever. Example: width 300, left padding 10, widths 120 give lines at x
                        // 10 and 130, and the third child ends at 370, so it wraps to x 10 below
                        // the lowest rounded bottom.
                        if (positionedChild.frame.maxX > explicitSelfWidth && lastPositioned != null &&
                            self.x > styling.padding.left
                        ) {
                            self.y = positionedChildren.map {
                                it.frame.maxY
                            }.maxOfOrNull { rounder(it) } ?: lastPositioned.frame.maxY
                            self.x = styling.padding.left
                            flowLinePerRowCounts.add(0)
                            continue // the child did not fit on the line, lay it out again on the next one
                        }
                        // The first accepted child opens line one; after a wrap the new zero entry
                        // is raised by each child accepted on that line.
                        if (flowLinePerRowCounts.isEmpty()) {
                            flowLinePerRowCounts.add(1) // first line
                        } else {
                            val idx: Int = flowLinePerRowCounts.lastIndex
                            flowLinePerRowCounts[idx] = flowLinePerRowCounts[idx] + 1
                        }
                        // The cursor advances by the child's width, not to its right edge.
                        self.x += positionedChild.frame.width
                    }
                    childrenToLayout.removeFirst()
                    positionedChildren.add(positionedChild)
                    // The largest bottom and right edges of the children give the content extent
                    // used for the size below.
                    mutY = maxOf(mutY, positionedChild.frame.maxY)
                    mutX = maxOf(mutX, positionedChild.frame.maxX)
                }

                // Center each flow line horizontally within the explicit width
                val flowAreaWidth: Double? = styling.width
                if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && flowAreaWidth != null) {
                    // Empty lines are skipped. Each line is shifted right by half the gap between
                    // the width and the right edge of its last child. Example: width 300 and a
                    // last right edge 250 shift every frame on that line by 25.
                    var lineStart = 0
                    for (count in flowLinePerRowCounts.filter { it > 0 }) {
                        val lineEnd = count + lineStart
                        val range = lineStart until lineEnd
                        val lastInLine = positionedChildren[range.last]
                        val horizontalPadding = (flowAreaWidth - lastInLine.frame.maxX) / 2
                        for (positionedChildIndex in range) {
                            val positionedChild = positionedChildren[positionedChildIndex]
                            positionedChild.frame.x = positionedChild.frame.x + horizontalPadding
                            positionedChildren[positionedChildIndex] = positionedChild
                        }
                        lineStart = lineEnd
                    }
                }

                // The child extents already include top and left padding through the cursor start,
                // so only bottom and right padding are added here.
                var contentHeight: Double = styling.padding.bottom + mutY
                val calculatedWidth: Double = styling.padding.right + mutX

                // Without an explicit width, the width of the laid out content is used
                if (styling.width == null) {
                    // Written into ns so later expressions of this styling can read the measured
                    // width.
                    modifySelf(ns) { selfns ->
                        selfns["width"] = calculatedWidth
                    }
                }

                val outHeight: Double? = styling.height

                // A maxY aligns the bottom edge: y becomes maxY minus the explicit height, or
                // minus the content height. Example: maxY 500 with height 120 gives y 380.
                styling.maxY?.let { maxY: ExpressionTreeNode ->
                    optionalCalculateStylingPosition(styling, ns, maxY)?.let {
                        outY = it - (outHeight ?: contentHeight)
                    }
                }

                // Content taller than the explicit height triggers a squeeze. The candidates are
                // taken in squeezeOrder, and the first one not yet limited gets a limit of its
                // node height minus the overflow, never below 0. Example: height 200, content 260,
                // a 100-high node gets 40.
                if (outHeight != null && contentHeight > outHeight) {
                    val elementsMarkedForSqueeze: MutableList<Pair<String, PositionedItem>> = ArrayList()
                    for (nodeId in styling.squeezeOrder) {
                        squeezableItem(nodeId, positionedChildren)?.let {
                            elementsMarkedForSqueeze.add(Pair(nodeId, it))
                        }
                    }

                    val first: Pair<String, PositionedItem>? =
                        elementsMarkedForSqueeze.filter { squeezed ->
                            maxHeights[squeezed.first] == null
                        }.firstOrNull()

                    val maxSubjectHeight: Double? = first?.second?.displayItem?.nodeSize?.height
                    if (first != null && maxSubjectHeight != null) {
                        // Lay the styling out again with the first not yet squeezed child limited in height
                        val maxInnerHeight: Double =
                            maxOf(0.0, maxSubjectHeight - (contentHeight - outHeight))

                        // Copied so the caller's limits stay as they were. Each recursion adds one
                        // id, and the squeeze stops once every candidate has a limit.
                        val updatedMaxHeights: MutableMap<String, Double> =
                            maxHeights.toMutableMap()
                        updatedMaxHeights[first.first] = maxInnerHeight

                        // The re-layout uses ns as its namespace, so its bindings and ids land
                        // there before this call copies them outward.
                        return@run positionStyling(
                            styling,
                            origin,
                            parentInArticle,
                            articleOrigin,
                            updatedMaxHeights,
                            ns
                        )
                    }
                }

                val outMinHeight: Double? = styling.minHeight?.let { minHeight: ExpressionTreeNode ->
                    calculateStylingPosition(styling, ns, minHeight)
                }

                // Extra height is shared evenly by the spacers and shifts the children after each of them
                val targetHeight: Double? = outHeight ?: outMinHeight
                // Example: target 300, content 240 and two spacers give 30 each. Children after
                // the first spacer move down 30, and those after the second move 60 in all; the
                // spacers' own frames are not changed.
                if (targetHeight != null && targetHeight > contentHeight) {
                    val sizeDiff: Double = targetHeight - contentHeight
                    val spacers: List<Int> =
                        positionedChildren.withIndex().filter {
                            it.value.displayItem is DisplayItem.Spacer
                        }.map {
                            it.index
                        }
                    if (spacers.isNotEmpty()) {
                        val partOfDiff = sizeDiff / spacers.size
                        for (index in spacers) {
                            for (i in (index + 1) until positionedChildren.size) {
                                val updatedFrameItem: PositionedItem =
                                    positionedChildren[i]
                                positionedChildren[i] = PositionedItem(
                                    frame = LayoutRect(
                                        updatedFrameItem.frame.x,
                                        rounder(updatedFrameItem.frame.y + partOfDiff),
                                        updatedFrameItem.frame.width,
                                        updatedFrameItem.frame.height
                                    ),
                                    parentInArticle = updatedFrameItem.parentInArticle,
                                    displayItem = updatedFrameItem.displayItem,
                                    children = updatedFrameItem.children
                                )
                            }
                        }
                    }
                }

                // An explicit height always wins, even when content still overflows after
                // squeezing; otherwise a larger minHeight raises the height.
                if (outHeight != null) {
                    contentHeight = outHeight
                } else if (outMinHeight != null && outMinHeight > contentHeight) {
                    contentHeight = outMinHeight
                }

                // Without an explicit width this equals the measured calculatedWidth.
                val rect: LayoutRect = LayoutRect(
                    outX,
                    outY,
                    styling.width ?: mutX + styling.padding.right,
                    contentHeight
                )

                return@run PositionedItem(
                    frame = rect,
                    parentInArticle = parentInArticle,
                    displayItem = styling,
                    children = positionedChildren
                )
            } finally {
                // Restore parent to old item:
                if (oldParent != null) {
                    // The parent is restored only when one existed before this styling set its
                    // own.
                    ns.set("parent", oldParent)
                }
            }
        }

        // Values set by bindings are copied outward so later siblings of this styling can read
        // them.
        for ((k, v) in bindingsNamespace.getAllLocalValues()) {
            namespace.set(k, v)
        }

        // Registered after the bindings are copied, under the caller's namespace, for reference by
        // id.
        styling.id?.let {
            namespace.set(it, positioned)
        }

        return positioned
    }

    /**
     * Rounds a required styling coordinate; null when evaluation fails.
     */
    private fun calculateStylingPosition(
        styling: DisplayItem.Styling,
        namespace: SplitNamespace,
        expression: ExpressionTreeNode
    ): Double? =
        calculatePosition(expression, styling, namespace)?.let { rounder(it) }

    /**
     * Rounds an optional styling coordinate such as maxY; null when it is absent or fails.
     */
    private fun optionalCalculateStylingPosition(
        styling: DisplayItem.Styling,
        namespace: SplitNamespace,
        expression: ExpressionTreeNode
    ): Double? =
        optionalCalculatePosition(expression, styling, namespace)?.let { rounder(it) }

    // Text:

    private fun positionText(
        text: DisplayItem.Text,
        origin: LayoutPoint,
        parentInArticle: LayoutPoint,
        namespace: SplitNamespace
    ): PositionedItem {
        // The frame size includes the text padding. Unlike images and rectangles, switch
        // conditions here are evaluated against the copy that already holds this item's own
        // geometry.
        val nSelf: SplitNamespace = namespace.copy()
        val size: Size = text.size.grownBy(text.padding)
        addToSelf(nSelf, size, origin, parentInArticle)

        val ctx: EvaluationContext = makeContext(nSelf)

        var cX: Double? = null
        var cY: Double? = null
        var cFirstBaseline: Double? = null
        var cMidY: Double? = null

        try {
            text.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(ctx)
            }?.let {
                cX = it.x?.let { node: ExpressionTreeNode ->
                    calculateTextPosition(text, nSelf, node)
                }
                cY = it.y?.let { node: ExpressionTreeNode ->
                    calculateTextPosition(text, nSelf, node)
                }
                // A baseline target becomes a top edge by subtracting the rounded first-baseline
                // offset. Example: a baseline at 200 with an offset of 14 gives y 186.
                cFirstBaseline = it.firstBaseline?.let { node: ExpressionTreeNode ->
                    calculateTextPosition(text, nSelf, node)?.let {
                        it - rounder(text.textFirstBaseline)
                    }
                }
                cMidY = it.midY?.let { node: ExpressionTreeNode ->
                    calculateTextPosition(text, nSelf, node)?.let {
                        it - size.height / 2
                    }
                }
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }
        // x follows the usual order: explicit expression, then switch x, then origin.x, with
        // failures logged as errors.
        val outX: Double = text.x?.let { node: ExpressionTreeNode ->
            calculateTextPosition(text, nSelf, node)
        } ?: cX ?: origin.x

        // Explicit vertical expressions use the optional evaluator, so one that yields null or
        // fails keeps the switch value rather than clearing it.
        text.y?.let { node: ExpressionTreeNode ->
            optionalCalculateTextPosition(text, nSelf, node)?.let {
                cY = it
            }
        }
        text.firstBaseline?.let { node: ExpressionTreeNode ->
            optionalCalculateTextPosition(text, nSelf, node)?.let {
                cFirstBaseline = it - rounder(text.textFirstBaseline)
            }
        }
        text.midY?.let { node: ExpressionTreeNode ->
            optionalCalculateTextPosition(text, nSelf, node)?.let {
                cMidY = it - size.height / 2
            }
        }

        // The vertical kinds rank firstBaseline, then midY, then y, whatever their source, so a
        // switch baseline beats an explicit y.
        val outY: Double = cFirstBaseline ?: cMidY ?: cY ?: origin.y

        val positioned: PositionedItem = PositionedItem(
            frame = LayoutRect.make(
                outX,
                outY,
                size
            ),
            parentInArticle = parentInArticle,
            displayItem = text,
            children = emptyList()
        )
        // Registered in the caller's namespace so later siblings can align to this text by id.
        text.id?.let {
            namespace.set(it, positioned)
        }
        return positioned
    }

    /**
     * Rounds a required text coordinate; null on failure.
     */
    private fun calculateTextPosition(
        text: DisplayItem.Text,
        namespace: SplitNamespace,
        expression: ExpressionTreeNode
    ): Double? =
        calculatePosition(expression, text, namespace)?.let { rounder(it) }

    /**
     * Rounds an optional text coordinate; null when absent or failed.
     */
    private fun optionalCalculateTextPosition(
        text: DisplayItem.Text,
        namespace: SplitNamespace,
        expression: ExpressionTreeNode
    ): Double? =
        optionalCalculatePosition(expression, text, namespace)?.let { rounder(it) }
}
