/*
 * Pushes each Optional's value, null included, into the token flow by launching a coroutine on the
 * main scope, so invoke does not wait for the emit.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class TokenEmitter(private val tokenFlow: MutableSharedFlow<String?>) :
    (Optional<String?>) -> Unit {
    override fun invoke(optional: Optional<String?>) {
        Scopes.main.launch { tokenFlow.emit(optional.value) }
    }
}
