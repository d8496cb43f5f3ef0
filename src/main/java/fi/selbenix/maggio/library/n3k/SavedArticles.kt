/*
 * Exposes saved-article state to expression evaluation. "contains" checks a publisher id against
 * the current saved set, and "toggle" maps an id to a Toggle value through `toggleFunc`. The
 * stored callback runs only through `toggleSaved`.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject
import kotlin.reflect.KMutableProperty1

class SavedArticles(
    val currentArticles: CurrentValueObservable<Set<String>>,
    private val toggle: (String) -> Unit,
): EvaluationNamespace {
    data class Toggle(var publisherId: String)

    val name = "savedArticles"

    /**
     * The subject starts with no value, so `contains` answers false until a set is emitted. The
     * toggle callback does nothing.
     */
    constructor(): this(
        CurrentValueObservable(BehaviorSubject.create<Set<String>>()),
        { _ -> Unit }
    )

    fun contains(publisherId: String): Boolean {
        // Before any set is emitted, the value is null and the answer is false.
        return currentArticles.value?.contains(publisherId) ?: false
    }

    override fun get(name: String): Any? {
        return when (name) {
            "contains" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    // a missing argument yields no result instead of an error
                    if (args[0] == null) {
                        return null
                    }
                    // A non-null argument that is not a String fails as argument 0.
                    val publisherId = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            String::class.toString()
                        )
                    return this@SavedArticles.contains(publisherId)
                }
            }
            "toggle" -> toggleFunc(Toggle::publisherId, ::toggleSaved)
            else -> null
        }
    }

    fun toggleSaved(value: Toggle) {
        toggle(value.publisherId)
    }

    override fun value(key: List<String>): Any? {
        return super.value(key)
    }
}

/**
 * The expression function whose value, for a publisher id, is the tap target that toggles that
 * article's saved state.
 */
internal fun toggleFunc(
    publisherId: KMutableProperty1<SavedArticles.Toggle, String>,
    @Suppress("UNUSED_PARAMETER") toggle: (SavedArticles.Toggle) -> Unit,
): AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    // Unlike "contains", a null argument here is a conversion failure rather than a null result.
    val id = args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
    // The id is written through the given property reference, so the returned Toggle carries the
    // argument as its publisherId.
    SavedArticles.Toggle("").also { publisherId.set(it, id) }
}
