package fi.selbenix.maggio.reader.model;

import java.util.Locale;

/**
 * Paths, relative to the directory, of the files that make up one orientation of a page.
 */
public class PageFileReference {

    public enum PageFileReferenceType {
        UNKNOWN,
        IMAGE,
        PDF,
        MDF,
    }

    private String mFilePath;
    private String mContentDataPath;
    private String mMdfPath;
    private String mBitmapStorePath;
    private String mTextStorePath;
    private PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;

    public static PageFileReferenceType typeFromFileExtension(String extension) {
        if (extension == null) {
            return PageFileReferenceType.UNKNOWN;
        }
        switch (extension.toLowerCase(Locale.US)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
            case "avif":
                return PageFileReferenceType.IMAGE;
            case "pdf":
                return PageFileReferenceType.PDF;
            case "mdf":
                return PageFileReferenceType.MDF;
            default:
                return PageFileReferenceType.UNKNOWN;
        }
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }
}
