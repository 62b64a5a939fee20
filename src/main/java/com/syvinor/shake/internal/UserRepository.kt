package com.syvinor.shake.internal

import android.content.Context
import com.google.gson.Gson
import com.syvinor.shake.internal.data.db.models.DbUser
import com.syvinor.shake.internal.domain.models.User
import com.syvinor.shake.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal interface UserRepository {
    suspend fun registerUser()
    fun updateEndUserId(endUserId: String)
    fun updateMetadata(metadata: Map<String, String>)
    fun isRegistered(): Boolean
    suspend fun updateUser()
    fun resetEndUserId(endUserId: String)
    fun getUser(): User?
    fun clearUser()
}

/** Keeps the one user across starts; with none stored it gives a new, unregistered one. */
internal class UserDatabase(context: Context) {
    private val prefs = context.getSharedPreferences("shake_sdk_user", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getUser(): DbUser =
        prefs.getString("user", null)?.let { gson.fromJson(it, DbUser::class.java) } ?: DbUser()

    fun save(user: DbUser) = prefs.edit().putString("user", gson.toJson(user)).apply()

    fun clear() = prefs.edit().remove("user").apply()
}

/** A user the server has not given an id yet is no user for the SDK. */
internal class UserMapper {
    fun map(user: DbUser): User? = user.userId?.let { User(it, user.endUserId) }
}

/** Registers the user with the server when it has no server id yet, else sends its changes. */
internal class SyncUserUseCase(private val userRepository: UserRepository) : BaseUseCase<Unit, Unit>() {
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun execute(params: Unit?) {
        scope.launch { sync() }
    }

    suspend fun sync() {
        try {
            if (userRepository.isRegistered()) userRepository.updateUser() else userRepository.registerUser()
        } catch (e: Exception) {
            Logger.error("Syncing user failed.", e)
        }
    }
}
