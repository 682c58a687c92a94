package com.dradalin.api.network.serialization

/** An SDK call's outcome: a [Success] value, or a [Failure] with the service's error or a throwable. */
sealed interface ClerkResult<out T, out E> {
  /**
   * The error type is Nothing, so a Success fits a result with any error type.
   */
  data class Success<out T>(val value: T) : ClerkResult<T, Nothing>

  /**
   * An answer from the service fills error. A transport or decoding failure leaves error null and
   * sets throwable.
   */
  data class Failure<out E>(val error: E?, val throwable: Throwable? = null) :
    ClerkResult<Nothing, E>

  companion object {
    /**
     * An API failure carries no throwable.
     */
    fun <E> apiFailure(error: E): Failure<E> = Failure(error)
  }
}
