package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test

class ScratchTest {
    @get:Rule val rule = createComposeRule()
    @Test fun t() {
        var host: SnackbarHostState? = null
        rule.setContent {
            val st = rememberScaffoldState(snackbarHostState = remember { SnackbarHostState() })
            host = st.snackbarHostState
            Scaffold(scaffoldState = st, snackbarHost = ComposableSingletons.MainKt.lambda_2) { Text("body") }
        }
        rule.waitForIdle()
        GlobalScope.launch { host!!.showSnackbar("Hello there", "Act") }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Hello there").fetchSemanticsNodes().isNotEmpty() }
    }
}
