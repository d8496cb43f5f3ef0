/*
 * Tells whether night mode is on, by masking the night bits out of the configuration's uiMode.
 */
@file:JvmName("DarkModeKt")

package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

fun Context.isDarkModeEnabled(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
