package views

import com.jetbrains.toolbox.UpdateManager

/**
 * Represents a coroutine responsible for managing software updates.
 *
 * @property updateManager Used to perform update-related operations.
 */
class UpdateCoroutine(
    private val updateManager: UpdateManager
) {
    /**
     * Starts an update using the provided update manager.
     * Calls the `update` method of the `updateManager` with the argument `false`.
     */
    suspend operator fun invoke() {
        updateManager.update(false)
    }
}
