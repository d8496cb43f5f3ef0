/*
 * Stores review-prompt history in SharedPreferences: app launch dates and the last prompt date as
 * Gson JSON, plus an issues-read count. Each read parses the stored JSON again. Writes use
 * apply(), so they are committed asynchronously.
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.Date

class ReviewPromptTracker(
    private val maxAppLaunchesToKeep: Int,
    private var sharedPreferences: SharedPreferences,
) {
    /**
     * Reading and writing share this date pattern, so stored dates round-trip through it.
     */
    private val gson: Gson =
        GsonBuilder().setDateFormat("EEE, d MMM y HH:mm:ss zzz").create()

    private class AppLaunchesType : TypeToken<List<Date>?>()
    private class LastPromptDateType : TypeToken<Date?>()

    fun getAppLaunches(): List<Date> {
        // A missing key falls back to "[]", giving an empty list.
        val json = sharedPreferences.getString(APP_LAUNCHES_KEY, "[]") ?: "[]"
        return gson.fromJson(json, AppLaunchesType().type)
    }

    fun getIssuesRead(): Int {
        return sharedPreferences.getInt(ISSUES_READ_KEY, 0)
    }

    fun getLastPromptDate(): Date? {
        val json = sharedPreferences.getString(LAST_PROMPT_DATE_KEY, null)
            ?: return null
        return gson.fromJson(json, LastPromptDateType().type)
    }

    fun onAppLaunch() {
        val sharedPreferencesEditor = sharedPreferences.edit()
        // Appends the current time and keeps only the newest maxAppLaunchesToKeep entries, e.g.
        // with a maximum of 10 and 11 entries, the oldest is dropped.
        val launches = getAppLaunches().toMutableList().apply { add(Date()) }
        sharedPreferencesEditor.putString(
            APP_LAUNCHES_KEY,
            gson.toJson(
                if (launches.size <= maxAppLaunchesToKeep) launches
                else launches.subList(launches.size - maxAppLaunchesToKeep, launches.size)
            )
        )
        sharedPreferencesEditor.apply()
    }

    fun onPromptRequested() {
        val sharedPreferencesEditor = sharedPreferences.edit()
        sharedPreferencesEditor.putString(LAST_PROMPT_DATE_KEY, gson.toJson(Date()))
        sharedPreferencesEditor.apply()
    }

    companion object {
        private const val APP_LAUNCHES_KEY = "richie.review_prompt.app_launches_2"
        private const val LAST_PROMPT_DATE_KEY = "richie.review_prompt.last_prompt_date_2"
        const val ISSUES_READ_KEY = "richie.review_prompt.issues_read"
    }
}
