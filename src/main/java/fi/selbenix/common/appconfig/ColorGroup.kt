/*
 * Holds a dark-theme and a light-theme color int as a Parcelable pair, and picks one based on the
 * context's dark mode.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcelable
import fi.selbenix.common.utils.isDarkModeEnabled
import kotlinx.parcelize.Parcelize

@Parcelize data class ColorGroup(val dark: Int, val light: Int) : Parcelable {

  /**
   * Uses the same color for both themes, as transparent does.
   */
  constructor(both: Int) : this(both, both)

  /**
   * A null context always falls back to light.
   */
  fun colorForCurrentTheme(context: Context?) =
    if (context == null) light else if (context.isDarkModeEnabled()) dark else light

  companion object {
    val defaultForeground = ColorGroup(Color.WHITE, Color.BLACK)
    val defaultBackground = ColorGroup(Color.BLACK, Color.WHITE)
    val transparent = ColorGroup(Color.TRANSPARENT)
  }
}
