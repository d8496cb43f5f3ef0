/*
 * Shows a bundled asset through a purchase-flow web presenter, laid out under a top bar with no
 * buttons. create stores the asset name in the fragment arguments. onCreateView inflates the
 * binding and sets the background and top bar, and onViewCreated then places the presenter inside
 * that binding's content container. onDestroyView disposes the presenter and drops the binding, so
 * both are rebuilt for each view.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

class AssetWebViewFragment : Fragment() {
    companion object {
        private const val KEY_ASSET_NAME = "asset_name"

        /**
         * Passing the name through arguments lets the fragment read it again after the system
         * recreates it, because the framework restores the arguments bundle.
         */
        fun create(assetName: String): AssetWebViewFragment {
            return AssetWebViewFragment().apply {
                val args = Bundle()
                args.putString(KEY_ASSET_NAME, assetName)
                arguments = args
            }
        }
    }

    private val userProfile: UserProfile = Provider.static.userProfile
    private var binding: MTopBarViewBinding? = null
    private var webPresenter: PurchaseFlowViewPresenter? = null
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private val assetName: String?
        get() = arguments?.getString(KEY_ASSET_NAME)

    /**
     * When the provider holds no factory, onViewCreated creates no presenter and the content area
     * stays empty.
     */
    private val presenterFactory: PurchaseFlowViewPresenterFactory?
        get() = Provider.purchaseFlowViewPresenterFactory.value

    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = MTopBarViewBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.root.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        setupTopBarInView(
            view = binding.root,
            config = userProfile.getAppConfig()?.topBarConfig,
            buttons = emptyList(),
            titleMode = TopBarTitleMode.Hidden,
            actionOnBackPress = { Provider.fragmentPresenter.last { it?.popFragment() } })

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        webPresenter?.dispose(true)
        webPresenter = null

        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an asset name the view shows only the top bar.
        val assetName = assetName ?: return
        val binding = binding
        val webViewContainer = binding?.mContentContainer
        if (webViewContainer != null) {
            webPresenter = presenterFactory?.presenterFromAsset(
                assetName,
                webViewContainer,
                PurchaseFlowViewPresenter.Configuration(true, false),
                mediaUploadHelper = mediaUploadHelper,
                onFinishedCallback = {
                    Provider.fragmentPresenter.last { it?.popFragment() }
                })
            webPresenter?.presentView()
        }
    }
}
