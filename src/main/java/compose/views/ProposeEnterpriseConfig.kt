/*
 * Lists every name and value of a proposed signed configuration and offers Accept and Reject in
 * the view's footer. Both buttons hand the config to the manager taken from a composition local
 * and then go back through the navigator. The manager call is therefore made before the screen is
 * left.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.enterprise.SignedEnterpriseConfig
import components.layout.View
import compose.components.decorations.SecondaryText
import jewel.Button
import jewel.Label
import jewel.unit
import navigation.localNavigator

/**
 * What a proposed organisation configuration would set; Accept applies and keeps it, Reject drops it.
 */
@Composable
fun ProposeEnterpriseConfig(config: SignedEnterpriseConfig) {
    val navigator = localNavigator.current
    val configManager = LocalEnterpriseConfigManager.current
    // Both button texts go through i18n.tr each time the view composes.
    val i18n = localI18n.current
    View(
        footerContent = {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                Button(
                    i18n.tr("Accept"),
                    onClick = {
                        configManager.accept(config)
                        navigator.back()
                    },
                    isDefault = true,
                )
                Button(
                    i18n.tr("Reject"),
                    onClick = {
                        configManager.reject(config)
                        navigator.back()
                    },
                )
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            // Each setting shows its name as a label followed by its value as secondary text, in
            // the order the settings iterate.
            config.settings.forEach { (name, value) ->
                Label(name)
                SecondaryText(value)
            }
        }
    }
}
