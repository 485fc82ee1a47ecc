/*
 * Describes every place the app's navigation can go as a subclass of one sealed class, so a `when`
 * over Screen can cover all cases. Each screen builds its id from its arguments, so two screens
 * made from equal arguments get the same id. Titles are read inside composition because most are
 * translated through localI18n or taken from app state. Screens without an override show an empty
 * title.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.enterprise.SignedEnterpriseConfig
import compose.views.settings.Fields
import com.jetbrains.toolbox.datamodel.WhatsNew as ReleaseNotes

/**
 * A screen of the window; [id] tells screens apart, [canGoBack] keeps the screen on the back stack when it is left.
 */
sealed class Screen(val id: String, val canGoBack: Boolean = true) {
    /**
     * Default for screens that show no title, such as Main, ProposeInstall, ModalAction and
     * EndUserAgreement.
     */
    open val title: String
        @Composable get() = ""

    object Main : Screen("main")

    /**
     * A null field still gives an id, because the string template writes the text "null".
     */
    class Settings(val field: Fields? = null) : Screen("settings/$field") {
        override val title: String @Composable get() = localI18n.current.tr("Settings")
    }

    class WhatsNew(val item: RemoteFeedItem) : Screen("whats-new/${item.version}") {
        override val title: String @Composable get() = localI18n.current.tr("What's New")
    }

    class WhatsNewInApp(val info: UpdateInfo) : Screen("whats-new-app/${info.version}") {
        override val title: String @Composable get() = localI18n.current.tr("What's New")
    }

    /**
     * The id includes the build and the channel, so the same tool on two channels gives two
     * screens; with no channel the id ends in "/null".
     */
    class WhatsNewInTool(
        val productCode: String,
        val item: ApplicationManagerModelRemoteFeedItem,
        val whatsNew: ReleaseNotes?,
        val channel: ApplicationIdAndChannel? = null
    ) : Screen("whats-new-tool/$productCode/${item.build}/${channel?.channelId}") {
        override val title: String @Composable get() = item.name
    }

    class ToolVersions(val applicationType: String, val toolName: String, val channel: String) : Screen("versions/$applicationType/$channel") {
        override val title: String @Composable get() = toolName
    }

    class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel) :
        Screen("tool/${idAndChannel.applicationId}/${idAndChannel.channelId}") {
        override val title: String
            /**
             * Any exception thrown while working out the title from the application manager's
             * state becomes an empty title instead of failing composition.
             */
            @Composable get() = runCatching(InstalledToolSettingsTitleName(localApplicationManager.current.state.collectAsState(), this)).getOrDefault("")
    }

    object ThirdParty : Screen("third-party") {
        override val title: String @Composable get() = localI18n.current.tr("Third-Party Software")
    }

    class ProposeInstall(val item: RemoteFeedItem) : Screen("propose-install/${item.name}/${item.version}", canGoBack = false)

    /**
     * The id uses the config's hashCode, so two configs with equal hash codes share one id.
     */
    class ProposeEnterpriseConfig(val config: SignedEnterpriseConfig) : Screen("propose-config/${config.hashCode()}", canGoBack = false) {
        override val title: String @Composable get() = localI18n.current.tr("Organization Settings")
    }

    class ModalAction(val text: String) : Screen("modal/$text", canGoBack = false)

    object EndUserAgreement : Screen("agreement", canGoBack = false)

    object ToolboxRequirements : Screen("requirements") {
        override val title: String @Composable get() = localI18n.current.tr("System Requirements")
    }

    object KitchenSink : Screen("kitchen-sink") {
        override val title: String @Composable get() = localI18n.current.tr("Controls")
    }

    companion object {
        private var sharedStrings: Array<String?>? = null

        @JvmStatic
        fun setSharedStrings(value: Array<String?>?) {
            sharedStrings = value
        }
    }
}
