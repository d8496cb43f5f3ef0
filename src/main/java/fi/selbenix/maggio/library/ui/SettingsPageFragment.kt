/*
 * Shows a settings page as a fragment. It inflates a view binding, labels the close button and
 * styles an optional toolbar from its arguments. It then waits for two providers before building a
 * SettingsViewController, which becomes the RecyclerView adapter. Subscriptions share disposeBag
 * with the controller, and onDestroyView releases the controller, the binding and those
 * subscriptions together. Callers create it through newInstance, which writes the three argument
 * keys that onCreateView reads.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import io.reactivex.disposables.CompositeDisposable

class SettingsPageFragment : Fragment(), ScrollableFragment {

    /**
     * Passed to the controller as well; onDestroyView uses clear rather than dispose, so the bag
     * stays usable if the view is created again.
     */
    private val disposeBag = CompositeDisposable()

    private var controller: SettingsViewController? = null
    /**
     * Non-null only between onCreateView and onDestroyView; outside that window resetScroll does
     * nothing.
     */
    private var binding: MFragmentSettingsPageBinding? = null
    private val userProfile: UserProfile = Provider.static.userProfile
    private val localeContext: LocaleContext
        get() = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Overrides the default so view models made by this fragment's default factory get no creation
     * extras.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val context = requireContext()
        val closeButton = binding.settingsCloseButton
        val toolBar = binding.settingsToolbar
        // The getter is read once, so the button text and the controller use the same
        // LocaleContext.
        val localeContext = localeContext

        binding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        // Pops the page through the most recent fragment presenter; a null presenter makes the
        // click do nothing.
        closeButton.setOnClickListener { Provider.fragmentPresenter.last { it?.popFragment() } }

        // Without arguments the toolbar keeps its layout visibility and colours; a false flag
        // never hides it here.
        arguments?.let { bundle ->
            if (bundle.getBoolean(SHOW_TOOLBAR_KEY)) {
                toolBar.visibility = View.VISIBLE
            }

            // API 33 and later use the typed lookup; older versions cast with as?, so a value of
            // another type becomes null.
            val toolBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable(TOOLBAR_COLOR_KEY) as? ColorGroup
            }
            val toolBarTintColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }

            // Colours are applied only when both are present; if either is missing, both toolbar
            // and button keep their layout colours.
            if (toolBarColor != null && toolBarTintColor != null) {
                toolBar.setBackgroundColor(toolBarColor.colorForCurrentTheme(context))
                closeButton.setTextColor(toolBarTintColor.colorForCurrentTheme(context))
            }
        }

        // The controller is built only after both singles succeed, so until then the list has no
        // adapter. Clearing disposeBag cancels this wait.
        Singles.zipToTuple(
            Provider.asyncSingle { settingsNewsCache.single },
            Provider.asyncSingle { loginStateProvider.single },
        ).subscribeBy(
            onSuccess = { (settingsNewsCache, loginStateProvider) ->
                val controller = SettingsViewController(
                    binding,
                    requireActivity(),
                    localeContext,
                    userProfile,
                    inflater,
                    viewLifecycleOwner.lifecycleScope,
                    settingsNewsCache.value,
                    disposeBag,
                    loginStateProvider
                )
                this.controller = controller

                binding.settingsRecyclerView.apply {
                    // With no item animator, list updates are drawn in place.
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(this@SettingsPageFragment.context)
                    adapter = controller
                }
            }
        ).disposeIn(disposeBag)

        this.binding = binding

        return binding.root
    }

    /**
     * Drops controller and binding so nothing holds the old views, and clears disposeBag so a
     * pending wait cannot build a controller for a destroyed view.
     */
    override fun onDestroyView() {
        controller?.onDestroy()
        controller = null
        binding = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun resetScroll() {
        binding?.settingsRecyclerView?.scrollToPosition(0)
    }

    /**
     * Logs an opening each time the hint turns true; false is ignored.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        fun newInstance(): SettingsPageFragment {
            // Toolbar flag false with the default background and foreground colour groups.
            return newInstance(false, ColorGroup.defaultBackground, ColorGroup.defaultForeground)
        }

        fun newInstance(
            showToolbar: Boolean,
            toolBarColor: ColorGroup,
            toolBarTintColor: ColorGroup
        ): SettingsPageFragment {
            val fragment = SettingsPageFragment()
            val arguments = Bundle()

            arguments.putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
            arguments.putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
            arguments.putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)
            fragment.arguments = arguments

            return fragment
        }
    }
}
