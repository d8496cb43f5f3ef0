/*
 * Holds four nullable ColorGroup colors for the miniplayer; any of them may be absent.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

data class MiniplayerConfig(
    val backgroundColor: ColorGroup?,
    val tintColor: ColorGroup?,
    val progressColor: ColorGroup?,
    val progressBarColor: ColorGroup?,
)
