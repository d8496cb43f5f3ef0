/*
 * Picks an issue's maximum zoom. A custom factor above 1 is used as given; otherwise the system
 * font scale is used, with a floor of 1, so a custom 1.0 with a font scale of 0.85 gives 1.0.
 */
@file:JvmName("ZoomFactor")

package fi.selbenix.maggio.reader.util

import android.content.Context

import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.view.IssueViewModel

import kotlin.math.max

fun zoomFactor(context: Context, issue: Issue): Float {
    return if (issue.customMaximumZoomFactor > 1.0f) {
        issue.customMaximumZoomFactor
    } else {
        max(context.resources.configuration.fontScale, 1.0f)
    }
}

fun zoomFactor(context: Context, issue: IssueViewModel): Float {
    return zoomFactor(context, issue.issue)
}
