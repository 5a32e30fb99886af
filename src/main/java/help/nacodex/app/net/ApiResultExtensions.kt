/*
 * Reads and transforms ApiResult values; the file annotation names the Java class ApiResultKt.
 */
@file:JvmName("ApiResultKt")

package help.nacodex.app.net

fun <T> ApiResult<T>.getOrNull(): T? = (this as? ApiResult.Ok)?.value
fun <T> ApiResult<T>.errorOrNull(): ApiError? = (this as? ApiResult.Err)?.error
/**
 * Runs f only on success and passes errors through unchanged.
 */
fun <T, R> ApiResult<T>.map(f: (T) -> R): ApiResult<R> =
    when (this) {
        is ApiResult.Ok -> ApiResult.Ok(f(value))
        is ApiResult.Err -> ApiResult.Err(error)
    }
