/*
 * Connects the settings screen to PushNotificationSettings. Each change first logs analytics, then
 * writes the setting, then asks the notifications manager to update registration, and last pushes
 * a fresh view model to the listener. viewModel() is rebuilt entirely from the current settings
 * and configuration, so the listener always receives a full snapshot rather than a delta.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

class PushNotificationSettingsInteractor(private val notificationsManager: NotificationsManager,
                                         private val pushSettings: PushNotificationSettings,
                                         private val pushNotificationConfig: PushNotificationsConfiguration) {
    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    data class ViewModel(
        val masterSwitchOn: Boolean,
        val topicsDescription: String,
        val topics: List<Topic>
    )

    data class Topic(
        val id: String,
        val name: String,
        val description: String?,
        val checked: Boolean,
        val enabled: Boolean
    )

    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private var listener: Listener? = null

    private fun postViewModelUpdate() {
        listener?.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }

    fun addListener(listener: Listener) {
        this.listener = listener
        // The listener receives the current state immediately on registration.
        this.postViewModelUpdate()
    }

    fun setMasterSwitchEnabled(enabled: Boolean) {
        onMasterSwitchChange(enabled)
        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        // Runs after the setting is written, so the registration update sees the new value.
        updateRegistration()
        postViewModelUpdate()
    }

    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        onTopicDidChangeSelection(identifier, enabled)
        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    fun viewModel(): ViewModel {
        val areNotificationsEnabled = pushSettings.areUserVisiblePushNotificationsEnabled
        val topics = pushNotificationConfig.topics
        // Topics with a null or empty name are dropped, so they never appear on screen even though
        // their stored state is kept.
        val validTopics = topics.filter { topic ->
            !topic.name.isNullOrEmpty()
        }

        val topicsViewModels = validTopics.map { topic ->
            val isEnabled = pushSettings.isTopicEnabled(topic.id)
            // Cannot fail, because the filter above removed null names.
            val name = topic.name!!

            Topic(id = topic.id,
                name = name,
                description = topic.description,
                checked = isEnabled,
                enabled = areNotificationsEnabled
            )
        }

        return ViewModel(
            masterSwitchOn = areNotificationsEnabled,
            topicsDescription = pushNotificationConfig.topicsDescription,
            topics = topicsViewModels
        )
    }
}
