package com.syvinor.shake.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class AuthenticateUseCase(
    private val authRepository: AuthRepository,
    private val registerAppUseCase: RegisterAppUseCase,
) : BaseUseCase<Unit, Job?>() {

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * An already registered app gets a fresh token and registers on the caller's thread. Otherwise
     * both run on IO, in the job returned. Either way registration runs only if authentication
     * returns true.
     */
    override fun execute(params: Unit?): Job? {
        if (AppInfo.isRegistered().not()) {
            return scope.launch {
                if (authRepository.authenticate(AppInfo.getClientId(), AppInfo.getClientSecret())) {
                    registerAppUseCase.execute()
                }
            }
        } else if (runBlocking { authRepository.authenticate(AppInfo.getClientId(), AppInfo.getClientSecret()) }) {
            registerAppUseCase.execute()
        }
        return null
    }
}
