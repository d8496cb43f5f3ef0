/*
 * Plain holder for an overlay's file path and intrinsic Size; PageOrientation keeps a list of
 * these for each orientation.
 */
package fi.selbenix.maggio.reader.model;

public class HtmlOverlay {

    private String mFilePath;
    private Size mIntrinsicSize;

    public String getFilePath() {
        return mFilePath;
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }
}
