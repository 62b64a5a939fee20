/*
 * Changes the stored end-user id and then syncs the user. It checks that the id is present and at
 * most 256 characters, and that a user is already registered; any failed check logs a warning and
 * stops. Exceptions are logged and never thrown back to the caller.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.utils.Logger

internal class UpdateUserIdUseCase(
    private val userRepository: UserRepository, private val syncUserUseCase: SyncUserUseCase
) : BaseUseCase<UpdateUserIdUseCase.Params, Unit>() {

    data class Params(val id: String?)

    override fun execute(params: Params?) {
        try {
            val id = params?.id
            Logger.debug("Updating user id...")

            if (id.isNullOrEmpty()) {
                Logger.warning("Cannot update user. Id not provided")
                return
            }

            // An id of exactly 256 characters is accepted; 257 is rejected.
            if (id.length > 256) {
                Logger.warning("Cannot update user. Max id length is 256")
                return
            }

            val currentUser = userRepository.getUser()
            if (currentUser == null) {
                Logger.warning("Cannot update user. User not registered.")
                return
            }

            // The id is written to the repository first, so the sync that follows sends the new
            // value.
            userRepository.updateEndUserId(id)

            syncUserUseCase.invoke()
        } catch (e: Exception) {
            Logger.error("Failed to update user id.", e)
        }
    }
}
