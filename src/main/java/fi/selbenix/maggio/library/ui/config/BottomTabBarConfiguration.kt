/*
 * Styles a Material BottomNavigationView from color groups, a font name, a text size and a
 * hide-titles flag. The nullable constructor fills in defaults for absent values.
 * configureBottomTabBar resolves colors against the tab bar's context and tints icons and titles
 * by checked state. It also replaces the background with a drawable that paints a fill plus a thin
 * top separator. Finally, titles are either hidden or given the asset-pack typeface and size.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable

import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup,
    val activeColor: ColorGroup,
    val inactiveColor: ColorGroup,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: ColorGroup,
    val hideTitles: Boolean,
) {

    /**
     * A null fontSize becomes 11 and a null hideTitles becomes false. fontName stays null, which
     * later makes typeFace fall back to bold.
     */
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?
    ) : this(backgroundColor = backgroundColor ?: DEFAULT_BACKGROUND_COLOR,
        activeColor = activeColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveColor = inactiveColor ?: DEFAULT_INACTIVE_COLOR,
        fontName = fontName,
        fontSize = fontSize ?: 11F,
        separatorBarColor = separatorBarColor ?: DEFAULT_SEPARATOR_COLOR,
        hideTitles = hideTitles ?: false)

    /**
     * Falls back to Typeface.DEFAULT_BOLD when fontName is null, when no asset pack is loaded, or
     * when the pack has no file for that name.
     */
    private fun typeFace(): Typeface {
        return fontName?.let { name ->
            AssetPackHolder.assetPack?.fontFile(name)?.let { file ->
                Typeface.createFromFile(file)
            }
        } ?: Typeface.DEFAULT_BOLD
    }

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // Set the states
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))

        // Set the colors for states
        val colors = intArrayOf(
            activeColor.colorForCurrentTheme(tabBar.context),
            inactiveColor.colorForCurrentTheme(tabBar.context)
        )

        // Create a color state list
        val colorStateList = ColorStateList(states, colors)
        // ColorStateList uses the first state set that matches, so checked items get activeColor
        // and all others get inactiveColor.
        tabBar.itemIconTintList = colorStateList
        tabBar.itemTextColor = colorStateList

        val separatorHeight = 1f

        tabBar.background = object : MaterialShapeDrawable() {

            private val backgroundPaint = Paint()
            private val separatorPaint = Paint()

            init {
                // Colors are resolved once, when the drawable is built, so they reflect the theme
                // at the time of this call.
                backgroundPaint.color = backgroundColor.colorForCurrentTheme(tabBar.context)
                separatorPaint.color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)
                // The separator spans the full width and is 1 dp tall from the top edge. The pixel
                // value is truncated, so at a density of 2.625 it becomes 2 px.
                canvas.drawRect(
                    Rect(
                        bounds.left, bounds.top,
                        bounds.right, bounds.top + Helpers.convertDpToPixels(tabBar.context, separatorHeight)
                            .toInt()
                    ), separatorPaint
                )
            }

        }

        if (hideTitles) {
            tabBar.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_UNLABELED
        } else {
            setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }

    companion object {
        fun defaultConfig(): BottomTabBarConfiguration =
            BottomTabBarConfiguration(DEFAULT_BACKGROUND_COLOR,
                DEFAULT_ACTIVE_COLOR,
                DEFAULT_INACTIVE_COLOR,
                null,
                11F,
                DEFAULT_SEPARATOR_COLOR,
                false)
    }
}
