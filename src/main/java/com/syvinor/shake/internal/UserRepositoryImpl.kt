/*
 * Keeps a single locally stored user and syncs it with the backend. Local edits to endUserId or
 * metadata save the user with synced false. registerUser or updateUser later sends the user and
 * writes back the server's id, endUserId and metadata with synced true. getUser maps the stored
 * record to the domain model, and clearUser wipes it.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.data.api.models.RegisterUserRequest
import com.syvinor.shake.internal.data.api.models.UpdateUserRequest
import com.syvinor.shake.internal.data.db.models.DbUser
import com.syvinor.shake.internal.domain.models.User
import com.syvinor.shake.internal.utils.Logger

internal class UserRepositoryImpl(
    private val database: UserDatabase, private val api: ShakeApi, private val mapper: UserMapper
) : UserRepository {

    /**
     * Read once at construction and sent unchanged in every register and update request.
     */
    private val bundleId = AppInfo.getBundleId()
    private val platform = AppInfo.getShakeInfo().platform
    private val osName = "Android"

    /**
     * There is no try here: an exception from the database or the API reaches the caller, and
     * nothing is saved.
     */
    override suspend fun registerUser() {
        val user = database.getUser()

        val request = RegisterUserRequest(
            user.endUserId, user.metadata, bundleId, osName, platform
        )
        val response = api.registerUser(request)

        user.userId = response.id
        user.endUserId = response.endUserId ?: ""
        user.metadata = response.metadata ?: HashMap()
        user.synced = true

        database.save(user)
    }

    /**
     * Errors while loading or saving are swallowed, so a failed edit is silently lost.
     */
    override fun updateEndUserId(endUserId: String) {
        try {
            val user = database.getUser()
            user.endUserId = endUserId
            user.synced = false
            database.save(user)
        } catch (exception: Exception) {
            // do nothing
        }
    }

    override fun updateMetadata(metadata: Map<String, String>) {
        try {
            val user = database.getUser()
            user.metadata = metadata
            user.synced = false
            database.save(user)
        } catch (exception: Exception) {
            // do nothing
        }
    }

    override fun isRegistered(): Boolean {
        return !database.getUser().userId.isNullOrEmpty()
    }

    override suspend fun updateUser() {
        val user = database.getUser()
        val userId = user.userId

        val request = UpdateUserRequest(
            user.endUserId, user.metadata, bundleId, osName, platform
        )
        val response = api.updateUser(userId, request)

        if (response.isSuccessful && response.body() != null) {
            val body = response.body()

            user.userId = body?.id
            user.endUserId = body?.endUserId ?: ""
            user.metadata = body?.metadata ?: HashMap()
            user.synced = true

            database.save(user)
        } else if (response.code() == 403) {
            Logger.warning("Cannot update user, username already exists. Marking user as synced...")
            user.synced = true
            database.save(user)
        }
    }

    override fun resetEndUserId(endUserId: String) {
        try {
            // A new DbUser replaces the stored one, so every field except endUserId and synced
            // takes the DbUser defaults.
            val user = DbUser()
            user.endUserId = endUserId
            user.synced = false
            database.save(user)
        } catch (exception: Exception) {
            // do nothing
        }
    }

    override fun getUser(): User? {
        val user = database.getUser()

        return mapper.map(user)
    }

    override fun clearUser() {
        database.clear()
    }
}
