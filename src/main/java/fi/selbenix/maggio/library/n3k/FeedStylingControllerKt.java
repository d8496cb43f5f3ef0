/*
 * Collects every Image display item reachable from a list of positioned articles. findImages takes
 * each article's top-level display item and hands that list to findDisplayItemImages, which walks
 * it depth-first, keeping images in their encounter order.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {
    /**
     * Styling items are searched recursively through their children, while Text, Rectangle and
     * Spacer contribute nothing; any other DisplayItem subtype throws
     * NoWhenBranchMatchedException, so a new subtype needs its own branch here.
     */
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> list) {
        ArrayList images = new ArrayList();
        for (DisplayItem displayItem : list) {
            List found;
            if (displayItem instanceof DisplayItem.Image) {
                found = CollectionsKt.listOf(displayItem);
            } else if (displayItem instanceof DisplayItem.Styling) {
                found = findDisplayItemImages(((DisplayItem.Styling) displayItem).getChildren());
            } else if ((displayItem instanceof DisplayItem.Text) || (displayItem instanceof DisplayItem.Rectangle) || (displayItem instanceof DisplayItem.Spacer)) {
                found = EmptyList.INSTANCE;
            }  else {
                throw new NoWhenBranchMatchedException();
            }
            CollectionsKt.addAll(images, found);
        }
        return images;
    }
    static final List<DisplayItem.Image> findImages(List<PositionedArticle> list) {
        // The list is pre-sized to the input's size, since a List is a Collection and the default
        // of 10 is not used.
        List displayItems = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (PositionedArticle obj : list) {
            displayItems.add(obj.getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(displayItems);
    }
}
