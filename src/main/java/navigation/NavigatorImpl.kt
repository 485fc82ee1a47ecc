/*
 * Holds the visible screen and the selected main-page tab as Compose state, plus an undo stack of
 * screens to return to. navigate pushes the current screen only when it allows going back, swaps
 * in the new one and reports the from/to pair through onAfterNavigate. back pops that stack and
 * also reports through onAfterNavigate. changeTab acts only while Screen.Main is shown. Render
 * keys composition on the screen id and a generation counter, so refresh rebuilds the screen.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.manager.StorageManager

import compose.navigation.Navigator

class NavigatorImpl(
    initialScreen: Screen? = null,
    storageManager: StorageManager,
    private val onBeforeNavigate: () -> Unit = {},
    private val onAfterTabChange: (Tab) -> Unit = {},
    private val onAfterNavigate: (NavigationContext) -> Unit = {}
) : Navigator {
    private val undoStack = mutableListOf<Screen>()

    override val current: MutableState<Screen> = mutableStateOf(initialScreen ?: Screen.Main)
    private val mainPageTabState: MutableState<Tab> = mutableStateOf(storageManager.storage.selectedMainPageTab)

    override val mainPageTab: Tab
        get() = mainPageTabState.value

    private fun setMainPageTab(tab: Tab) {
        mainPageTabState.value = tab
    }

    override val previousScreen: Screen?
        get() = undoStack.lastOrNull()

    override fun navigate(screen: Screen, generator: EventGenerator) {
        // A screen with the same id as the current one is ignored, so no callback fires and the
        // stack stays unchanged.
        if (current.value.id == screen.id) {
            return
        }
        if (current.value.canGoBack) {
            undoStack.add(current.value)
        }

        onBeforeNavigate()
        val prevScreen = current.value
        current.value = screen

        onAfterNavigate(NavigationContext(prevScreen, screen, generator))
    }

    override fun changeTab(tab: Tab?) {
        if (current.value == Screen.Main) {
            onBeforeNavigate()
            // A null tab toggles the current one: Projects becomes Tools and Tools becomes
            // Projects.
            setMainPageTab(tab ?: when (mainPageTab) {
                Tab.Projects -> Tab.Tools
                Tab.Tools -> Tab.Projects
            })
            onAfterTabChange(mainPageTab)
        }
    }

    override fun back(generator: EventGenerator) {
        // An empty stack falls back to Screen.Main; unlike navigate, this path does not call
        // onBeforeNavigate.
        val target = undoStack.removeLastOrNull() ?: Screen.Main
        val prevScreen = current.value
        current.value = target

        onAfterNavigate(NavigationContext(prevScreen, target, generator))
    }

    private val generation = mutableStateOf(0)

    fun popToRoot() {
        undoStack.clear()
        back()
    }

    /** Shows the current screen anew. */
    fun refresh() {
        generation.value++
    }

    /** Forgets the screens to go back to. */
    fun clear() {
        undoStack.clear()
    }

    @Composable
    fun Render(screenFactory: @Composable (Screen) -> Unit, parentScreenFactory: @Composable (Screen, @Composable () -> Unit) -> Unit) {
        val screen = current.value
        // A change in either key value drops the remembered state of the old subtree and composes
        // the screen from scratch.
        key(screen.id, generation.value) {
            parentScreenFactory(screen) { screenFactory(screen) }
        }
    }
}
