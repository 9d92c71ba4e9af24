/*
 * Stacks a header, tabs, content, actions and a footer from top to bottom over the full available
 * size.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Content receives a weight(1f) modifier, so it fills whatever height the other slots leave.
 */
@Composable
fun AutomationsLayout(header: @Composable () -> Unit, tabs: @Composable () -> Unit, content: @Composable (Modifier) -> Unit, actions: @Composable () -> Unit, modifier: Modifier = Modifier, footer: @Composable () -> Unit = {}) { Column(modifier.fillMaxSize()) { header(); tabs(); content(Modifier.fillMaxWidth().weight(1f)); actions(); footer() } }
