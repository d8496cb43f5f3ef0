/*
 * Shows the push notification settings screen: one master switch, a description and a list of
 * per-topic switches. Tapping the close button or the dark background asks the navigation
 * coordinator to close it. onCreate builds the interactor from static providers and registers as
 * its listener. The update pushed during that registration arrives before any view exists, so
 * onStart renders the first state. After that, each switch toggle goes to the interactor, which
 * writes the setting and calls back onViewModelUpdate, and the whole list is rebuilt from the new
 * snapshot.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.LocaleContextHolder

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {

    /**
     * Holds no view references; rows look up their widgets by id on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val notificationsManager: NotificationsManager = Provider.static.notificationsManager
    private val userProfile: UserProfile = Provider.static.userProfile
    private val pushNotificationConfigProvider: PushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider
    private lateinit var interactor: PushNotificationSettingsInteractor

    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a push configuration the interactor stays uninitialized, so the onCreateView
        // listeners and onStart check it before use.
        val pushNotificationConfig = pushNotificationConfigProvider.getPushNotificationConfig() ?: return
        interactor = PushNotificationSettingsInteractor(
            notificationsManager = notificationsManager,
            pushSettings = PushNotificationSettings(userProfile, pushNotificationConfig),
            pushNotificationConfig = pushNotificationConfig
        )
        interactor.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)
        // If the inflated layout lacks either view, no view is returned and no listeners are
        // attached.
        val topicsListView = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return null
        val darkBackgroundView = view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background) ?: return null
        topicsListView.layoutManager = object : LinearLayoutManager(context) {}
        val masterSwitch = view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)
        // updateViews sets isChecked while this listener is attached, so a programmatic change of
        // state is also forwarded to the interactor.
        masterSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked)
        }
        darkBackgroundView.setOnClickListener {
            dismissFragment()
        }
        setupCloseButton(view)
        localizeViews(view)
        return view
    }

    private fun setupCloseButton(view: View) {
        val closeButton: Button = view.findViewById(R.id.m_push_notification_settings_close_button)

        closeButton.setOnClickListener {
            dismissFragment()
        }
    }

    /**
     * With no coordinator available, nothing happens and the screen stays open.
     */
    private fun dismissFragment() {
        val navigationCoordinator = (getNavigationCoordinator() ?: return)
        navigationCoordinator.closePushNotificationSettingsUI()
    }

    override fun onStart() {
        super.onStart()
        // Needed because the update posted from onCreate found no view yet. It also refreshes the
        // screen each time it becomes visible again.
        if (::interactor.isInitialized) updateViews(interactor.viewModel())
    }

    private fun localizeViews(view: View) {
        val masterSwitch = view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)
        // The label comes from the holder's locale context, not from the fragment's own resources.
        val localeContext = LocaleContextHolder.INSTANCE.localeContext
        masterSwitch.text = localeContext.getString(R.string.ui_enable_push_notifications)
    }

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        updateViews(viewModel)
    }

    /**
     * Returns silently when the view or a required widget is missing, for example if an update
     * arrives before onCreateView or after the view is destroyed.
     */
    private fun updateViews(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        val view = view ?: return
        val masterSwitch = view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch) ?: return
        val topicsListView = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return
        masterSwitch.isChecked = viewModel.masterSwitchOn
        view.findViewById<TextView>(R.id.push_notifications_ui_topics_description).text = viewModel.topicsDescription
        val inflater = layoutInflater
        // A new adapter is installed on every update, so all rows rebind from this snapshot
        // instead of receiving change notifications.
        topicsListView.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun getItemCount(): Int {
                return viewModel.topics.size
            }
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val itemView = holder.itemView
                val topicSwitch = itemView.findViewById<SwitchCompat>(R.id.push_notification_topic_switch) ?: return
                val description = itemView.findViewById<TextView>(R.id.push_notification_topic_description) ?: return
                // Positions index the topics list captured in this snapshot, which matches
                // getItemCount.
                val topic = viewModel.topics[position]
                // A recycled row still holds the previous topic's listener
                topicSwitch.setOnCheckedChangeListener(null)
                topicSwitch.text = topic.name
                // While the master switch is off, every row is disabled but keeps its stored
                // checked state.
                topicSwitch.isEnabled = topic.enabled
                topicSwitch.isChecked = topic.checked
                description.text = topic.description
                // No initialization check is needed here, because this adapter is only installed
                // from updateViews, which runs only once the interactor exists.
                topicSwitch.setOnCheckedChangeListener { _, isChecked ->
                    interactor.setTopicEnabled(topic.id, isChecked)
                }
            }
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
                return ViewHolder(view)
            }
        }
    }

    private fun getNavigationCoordinator(): NavigationCoordinator? {
        // May be null; callers treat that as a reason to do nothing.
        return Provider.navigationCoordinator.value
    }

    companion object {
        fun newInstance(): Fragment {
            // The bundle is empty, and the fragment reads no arguments.
            val bundle = Bundle()
            val fragment: Fragment = PushNotificationSettingsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
