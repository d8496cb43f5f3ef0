/*
 * Requests the current Firebase messaging token and passes either the token or the failure to the
 * two callbacks on the main thread. The pending task is kept in a field until it finishes, and a
 * failure is also reported to Librarian before the error callback runs.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

internal class FirebaseTokenUpdater {
    private var instanceIdTask: Task<String>? = null

    fun updateToken(completion: ((String?) -> Unit), error: ((Exception) -> Unit)) {
        instanceIdTask = FirebaseMessaging.getInstance().token.also { task ->
            // Add a listener for when the task completes or fails
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { token ->
                completion(token)
                instanceIdTask = null
            }
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) { exception ->
                    Librarian.reportError("Error getting Firebase ID", exception)
                    error(exception)
                    instanceIdTask = null
                }
        }
    }
}
