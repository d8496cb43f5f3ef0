/*
 * Builds the editions springboard screen for one tab from the arguments that newInstance writes
 * and onCreate reads back. Once the view is inflated, onViewCreated starts a coroutine in the view
 * lifecycle scope that fetches the editions standalone object from Provider. When that object
 * arrives, it creates an EditionsSpringboardController, which is handed the binding and the same
 * scope. onDestroyView clears both the binding and the controller, so later configuration changes
 * and scroll resets find nothing to act on. The tab list also drives matches, which decides
 * whether this fragment belongs to a given tab configuration.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

class EditionsSpringboardFragment : Fragment(), TabConfigEquality, ScrollableFragment {

    /**
     * With empty extras, view models made through the default factory do not receive the
     * fragment's arguments or other default extras.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun getPosition(): Int = tabPosition

    private var binding: FragmentEditionsSpringboardBinding? = null

    private var controller: EditionsSpringboardController? = null

    private var tabPosition: Int = 0

    private var springboardConfig: SpringboardConfig? = null

    private var springboardTabs: List<SpringboardTab>? = null

    /**
     * The result is true only when the tab list is set and its identifiers equal the
     * configuration's productTags under ==; a null tab list or a missing springboardConfig gives
     * false.
     */
    override fun matches(
        tabConfiguration: TabConfiguration,
    ): Boolean = springboardTabs?.map(SpringboardTab::identifier)?.let { identifiers ->
        identifiers == tabConfiguration.springboardConfig?.productTags
    } == true

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The controller is null until the async setup finishes and again after the view is
        // destroyed, so the change is dropped in those windows.
        controller?.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        springboardConfig = arguments?.let {
            // From API 33 on, the typed lookup is used; older versions use as?, so a value of the
            // wrong type becomes null instead of throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(ARG_CONFIG, SpringboardConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable(ARG_CONFIG) as? SpringboardConfig
            }
        }
        springboardTabs = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(ARG_SPRINGBOARD_TABS, SpringboardTabsInfo::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable(ARG_SPRINGBOARD_TABS) as? SpringboardTabsInfo
            }
        }?.productTags
        // Without arguments the position falls back to 0; getInt also yields 0 for a missing key.
        tabPosition = arguments?.getInt(ARG_POSITION) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = FragmentEditionsSpringboardBinding.inflate(inflater, container, false)
        // The binding is kept for resetScroll and the controller, and is released in
        // onDestroyView.
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any missing piece ends setup early and leaves the controller null.
        val context = context ?: return
        val springboardConfig = springboardConfig ?: return
        val springboardTabs = springboardTabs ?: return
        val binding = binding ?: return

        // The coroutine is tied to the view lifecycle, so the fetch is cancelled if the view goes
        // away first.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed or empty result leaves the controller unset
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launch
            controller = EditionsSpringboardController(
                context = context,
                springboardConfig = springboardConfig,
                springboardTabs = springboardTabs,
                editionsStandalone = editionsStandalone,
                binding = binding,
                coroutineScope = viewLifecycleOwner.lifecycleScope,
            )
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }

    companion object {
        private const val ARG_CONFIG: String = "config"
        private const val ARG_SPRINGBOARD_TABS: String = "springboard_tabs"
        private const val ARG_POSITION: String = "position"

        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            products: List<SpringboardTab>,
            position: Int,
        ): EditionsSpringboardFragment {
            val args = Bundle().apply {
                putSerializable(ARG_CONFIG, config)
                // The list is wrapped in SpringboardTabsInfo so it can be stored with
                // putSerializable; onCreate unwraps it under the same key.
                putSerializable(
                    ARG_SPRINGBOARD_TABS,
                    SpringboardTabsInfo(products),
                )
                putInt(ARG_POSITION, position)
            }
            val fragment = EditionsSpringboardFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
