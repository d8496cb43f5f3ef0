/*
 * Text alignments read from JSON as "left", "center", "right" or "justified", each translated into
 * Android text-layout settings and into a coarser TextSide. JUSTIFIED is the only value that
 * changes the justification mode. For layout alignment it behaves like LEFT, and for side it
 * behaves like CENTER.
 */
package fi.selbenix.common.appconfig.n3k;

import android.text.Layout;

import com.google.gson.annotations.SerializedName;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextAlignment {
    @SerializedName("left") LEFT,
    @SerializedName("center") CENTER,
    @SerializedName("right") RIGHT,
    @SerializedName("justified") JUSTIFIED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<TextAlignment> getEntries() {
        return ENTRIES;
    }
    // endregion

    public final int getJustificationMode() {
        switch (this) {
            case LEFT:
            case CENTER:
            case RIGHT:
                return Layout.JUSTIFICATION_MODE_NONE;
            case JUSTIFIED:
                return Layout.JUSTIFICATION_MODE_INTER_WORD;
        }
        // Reached only if a constant has no case above, for example a newly added one.
        throw new NoWhenBranchMatchedException();
    }

    public final Layout.Alignment getLayoutAlignment() {
        switch (this) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case CENTER:
                return Layout.Alignment.ALIGN_CENTER;
            case RIGHT:
                // ALIGN_OPPOSITE and ALIGN_NORMAL are relative to paragraph direction, so RIGHT
                // lands on the right edge only in left-to-right text.
                return Layout.Alignment.ALIGN_OPPOSITE;
            case JUSTIFIED:
                return Layout.Alignment.ALIGN_NORMAL;
        }
        throw new NoWhenBranchMatchedException();
    }

    public final TextSide getSide() {
        switch (this) {
            case LEFT:
                return TextSide.LEFT;
            case RIGHT:
                return TextSide.RIGHT;
            case CENTER:
            case JUSTIFIED:
                return TextSide.CENTER;
        }
        throw new NoWhenBranchMatchedException();
    }
}
