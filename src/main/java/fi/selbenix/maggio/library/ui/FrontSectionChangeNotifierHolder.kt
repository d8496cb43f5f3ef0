package fi.selbenix.maggio.library.ui

/**
 * The one notifier of front section page changes.
 */
object FrontSectionChangeNotifierHolder {
    /**
     * Created on first use of this object and shared by every caller after that.
     */
    val frontSectionChangeNotifier = FrontSectionChangeNotifier()
}
