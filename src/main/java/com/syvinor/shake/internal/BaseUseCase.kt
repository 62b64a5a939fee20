package com.syvinor.shake.internal

/** params may be left out: execute() and invoke() then pass null. */
abstract class BaseUseCase<in P, out R> {
    abstract fun execute(params: P? = null): R
    operator fun invoke(params: P? = null): R = execute(params)
}

abstract class SuspendUseCase<in P, out R> {
    abstract suspend fun execute(params: P? = null): R
}
