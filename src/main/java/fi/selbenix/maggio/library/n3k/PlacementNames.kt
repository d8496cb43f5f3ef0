package fi.selbenix.maggio.library.n3k

// The names that PlacementCalculator sets for the expressions that position items.

/**
 * Sets the item's size and origin in "self", and the translate functions that turn a coordinate
 * of the article into one of the item's parent.
 */
internal fun addToSelf(namespace: SplitNamespace, size: Size, origin: LayoutPoint, parentInArticle: LayoutPoint) {
    namespace.modifySelf { self ->
        self["width"] = size.width
        self["height"] = size.height
        self["origin"] = origin
        self["defaultX"] = origin.x
        self["defaultY"] = origin.y
        // The translate functions read the parent's coordinates when called, so moving a mutable
        // parent point afterwards changes their results.
        self["translateX"] = makeTranslateX(parentInArticle)
        self["translateY"] = makeTranslateY(parentInArticle)
    }
}

internal fun makeTranslateX(parentInArticle: LayoutPoint): AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    // A null argument gives null and a non-number throws; e.g. with the parent at x 40,
    // translateX(100) gives 60.
    args[0]?.let { forceAsDouble(it) - parentInArticle.x }
}

internal fun makeTranslateY(parentInArticle: LayoutPoint): AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    args[0]?.let { forceAsDouble(it) - parentInArticle.y }
}

/**
 * Names every item of the tree that has an id, so that expressions can refer to items that are
 * not positioned yet.
 */
internal fun addDisplayItems(item: DisplayItem, names: MutableMap<String, Any>) {
    // Items with the same id overwrite each other, so the last one in tree order wins.
    item.nodeId?.let { names[it] = item }
    if (item is DisplayItem.Styling) {
        // Only styling items have children to descend into.
        item.children.forEach { addDisplayItems(it, names) }
    }
}

/**
 * The first positioned item in the tree with the id that can be squeezed.
 */
internal fun squeezableItem(nodeId: String, items: List<PositionedItem>): PositionedItem? {
    for (item in items) {
        // Depth first: an item is checked before its children, and an earlier sibling's whole
        // subtree before a later sibling.
        if (item.nodeId == nodeId && item.isSqueezable) return item
        squeezableItem(nodeId, item.children)?.let { return it }
    }
    return null
}
