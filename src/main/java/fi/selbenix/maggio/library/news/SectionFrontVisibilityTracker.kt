/*
 * Keeps the set of section front URLs currently on screen; an appear adds a URL, a disappear
 * removes it, and repeated appears collapse into one entry.
 */
package fi.selbenix.maggio.library.news

class SectionFrontVisibilityTracker {
    private var visibleUrls: MutableSet<String> = mutableSetOf()

    fun isSectionFrontVisible(url: String): Boolean = visibleUrls.contains(url)

    fun sectionFrontDidAppear(url: String) {
        visibleUrls.add(url)
    }

    fun sectionFrontDidDisappear(url: String) {
        visibleUrls.remove(url)
    }
}
