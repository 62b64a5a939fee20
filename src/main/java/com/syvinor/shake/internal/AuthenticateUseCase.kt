package com.syvinor.shake.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AuthenticateUseCase(
    private val authRepository: AuthRepository,
    private val registerAppUseCase: RegisterAppUseCase,
) : BaseUseCase<Unit, Unit>() {

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * An already registered app registers on the caller's thread. Otherwise registration runs on
     * IO only if authentication returns true.
     */
    override fun execute(params: Unit?) {
        if (AppInfo.isRegistered().not()) {
            scope.launch {
                if (authRepository.authenticate(AppInfo.getClientId(), AppInfo.getClientSecret())) {
                    registerAppUseCase.execute()
                }
            }
        } else {
            registerAppUseCase.execute()
        }
    }
}
