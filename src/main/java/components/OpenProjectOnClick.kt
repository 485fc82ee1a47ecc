/*
 * A suspend function object that CoroutineScope.launch accepts as its block. It opens the entry
 * through openProject and ignores the scope it receives.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.CoroutineScope

class OpenProjectOnClick(
    private val applicationManager : ApplicationManager, private  val entry: ApplicationManagerModelProjectEntry
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        openProject(applicationManager, entry)
    }
}
