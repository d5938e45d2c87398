/*
 * Wraps a StringJoiner constructor, a fresh CompletableFuture and a class-keyed cache lookup as
 * functions of one stateless object.
 */
package kotlin.streams.jdk8

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object StreamsKtApiModelOutline {
    fun newStringJoiner(
        delimiter: CharSequence,
        prefix: CharSequence,
        suffix: CharSequence,
    ): StringJoiner {
        // With nothing added, the joiner yields just the prefix followed by the suffix.
        return StringJoiner(delimiter, prefix, suffix)
    }

    fun newCompletableFuture(): CompletableFuture<Any?> {
        // The future starts incomplete until some caller completes it.
        return CompletableFuture<Any?>()
    }

    // Intentionally does nothing.
    fun marker() {}

    fun getCached(
        cache: `ClassValueCtorCache$cache$1`,
        key: Class<*>,
    ): Any? {
        return cache.get(key)
    }
}
