/*
 * A DrawerLayout that works as a tab navigator. Its toolbar shows the app logo on page 0 and the
 * current tab's title on every other page, and its menu button opens a tab list whose entries move
 * the pager. The child views are looked up in onFinishInflate, so theme and title-provider calls
 * need inflation to have finished. Page selection reaches showTitle through a listener added in
 * setViewPager, and showTitle reads the stored logo and title provider.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr), TabNavigator {
    /**
     * These lateinit views are assigned in onFinishInflate; using setTheme or setTabTitleProvider
     * before inflation throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: View
    private lateinit var menuButton: ImageButton
    private lateinit var tabsListView: RecyclerView
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView

    private var topScrollListener: TapToScrollToTopListener? = null

    private var tabTitleProvider: TabTitleProvider? = null

    private var viewPager: ViewPager? = null
    /**
     * Created only in setTabTitleProvider, which is also where the menu button's click listener
     * that uses it is attached.
     */
    private lateinit var tabListManager: TabListManager
    private var appLogo: Drawable? = null
    private var colorizeAppLogo = false

    override fun onFinishInflate() {
        super.onFinishInflate()

        toolbar = findViewById(R.id.library_top_bar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)
        // Both the text title and the logo image forward taps; with no listener set, a tap is
        // ignored.
        tabTitleView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }
        tabTitleImageView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }

        val manager = LinearLayoutManager(context)
        manager.orientation = RecyclerView.VERTICAL
        tabsListView.layoutManager = manager
    }

    /**
     * Only stores the values: the logo appears at the next showTitle(0), and the flag takes effect
     * at the next setTheme.
     */
    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // Registers only on a pager already stored by setViewPager; with none stored, the listener
        // is not kept.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        val inflater = LayoutInflater.from(context)
        // Each call builds a new list manager. Choosing an entry scrolls the pager smoothly to
        // that index, for example entry 3 to page 3.
        tabListManager = TabListManager(tabsListView, this, tabTitleProvider, inflater) { index ->
            viewPager?.setCurrentItem(index, true)
        }
        menuButton.setOnClickListener {
            // The list opens at the current page, or at 0 when no pager has been set.
            tabListManager.openDrawer(viewPager?.currentItem ?: 0)
        }

        // Shows the initial title. Before a pager is set, this is position 0, so the logo is
        // shown.
        showTitle(viewPager?.currentItem ?: 0)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        // The menu icon is tinted with the indicator color, while the title text takes its color,
        // typeface and SP size from the selected-item style.
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        tabTitleView.setTextColor(
            theme.selectedItemTitleStyle.color.colorForCurrentTheme(context)
        )
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)
        // The logo gets the title color only when colorization was requested; otherwise any
        // earlier tint is removed.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(
                theme.selectedItemTitleStyle.color.colorForCurrentTheme(context)
            )
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // A pager already held gets no second title listener.
        if (viewPager != this.viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // No op
                }

                override fun onPageSelected(position: Int) {
                    showTitle(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // No op
                }
            })

            this.viewPager = viewPager
        }
    }

    private fun showTitle(position: Int) {
        // Position 0 is always the logo slot. Any other position, such as 2, shows getTitle(2)
        // from the provider.
        if (position == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // Without a provider, this returns before changing visibility, so whatever was shown
            // stays.
            val tabTitleProvider = tabTitleProvider ?: return
            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE
            tabTitleView.text = tabTitleProvider.getTitle(position)
        }
    }
}
