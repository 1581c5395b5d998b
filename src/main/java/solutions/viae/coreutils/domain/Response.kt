package solutions.viae.coreutils.domain

import kotlin.reflect.KClass

/**
 * The result of a call: its data on success, or the errors that stopped it.
 */
class Response<out T> private constructor(private val value: T?, val errors: List<String>) {
    /**
     * Throws IllegalStateException on a failed response.
     */
    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = if (hasNoErrors()) value as T else throw IllegalStateException(errors.joinToString())

    fun hasNoErrors() = errors.isEmpty()

    /**
     * A failed response keeps its errors and the transform is not called.
     */
    fun <R> map(transform: (T) -> R): Response<R> = if (hasNoErrors()) success(transform(data)) else failure(errors)

    override fun toString() = if (hasNoErrors()) "success($value)" else "failure($errors)"

    companion object {
        fun success(): Response<Unit> = success(Unit)
        fun <T> success(data: T): Response<T> = Response(data, emptyList())
        fun failure(origin: KClass<*>, message: String): Response<Nothing> = failure(listOf("${origin.simpleName}: $message"))
        fun failure(errors: List<String>): Response<Nothing> = Response(null, errors)
    }
}
