/*
 * Wraps a merge step as a function from fetched strings to a Single result, and offers one factory
 * that runs a JavaScript merge script. The script text in asset must define merge. It receives the
 * parsed feed followed by every input string, and its JSON-stringified return becomes the result.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import io.reactivex.Single

data class MergeCallerMerge(
    val merge: (List<String>) -> Single<String>
) {
    companion object {
        fun javascriptEngine(data: String, asset: String) = MergeCallerMerge {
            when {
                // The merge runs only if at least one input is non-empty. Otherwise the original
                // data is passed through unchanged.
                it.any { it.isNotEmpty() } -> {
                    val engine = JavaScriptEngine()
                    try {
                        // One bound JS variable per merge input
                        val bindVariableNames = (0 until it.size).map { "mergeData$it" }
                        for ((string, bindVariableName: String) in it.zip(bindVariableNames)) {
                            engine.set(bindVariableName, JSStringProvider::class.java, object : JSStringProvider {
                                override fun getString(): String = string
                            })
                        }
                        engine.set("feedInput", JSStringProvider::class.java, object : JSStringProvider {
                            override fun getString(): String = data
                        })
                        // With two inputs this builds "[JSON.parse(feedInput.getString()),
                        // mergeData0.getString(), mergeData1.getString()]", so the feed is parsed
                        // as JSON while the merge inputs stay raw strings.
                        val inputs = "[JSON.parse(feedInput.getString()), " + bindVariableNames.map { "$it.getString()" }.joinToString(", ") + "]"
                        // A result that is not a String is treated as null and therefore ends in
                        // MergeFailure below.
                        val result = when (
                            val engineResult = try {
                                engine.evaluate("""
                    $asset
                    var inputs = $inputs;
                    mergeOutput = JSON.stringify(merge(inputs));
            """)
                            } catch (e: Throwable) {
                                // A script error is returned as a JSException error Single instead
                                // of being thrown.
                                return@MergeCallerMerge Single.error(MergeCaller.Failure.JSException(e))
                            }
                        ) {
                            is String? -> engineResult
                            else -> null
                        }
                        return@MergeCallerMerge if (!result.isNullOrEmpty()) {
                            Single.just(result)
                        } else {
                            Single.error(MergeCaller.Failure.MergeFailure)
                        }
                    }
                    finally {
                        // The engine is closed in finally, so it is released on the success,
                        // failure and script-error returns alike.
                        engine.close()
                    }
                }

                else -> {
                    // This branch is also reached for an empty input list, because any is false
                    // then.
                    Log.debug("Merge URLs returned empty strings, returning original data")
                    return@MergeCallerMerge Single.just(data)
                }
            }
        }

        interface JSStringProvider {
            fun getString(): String
        }
    }
}
