/*
 * Holds shared composable text labels for a prompt asking whether to open a website: two row
 * labels for the answers, a title and a close label.
 */
package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTabScanKt {
  internal val openLinkLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Yes, open it")
  }

  internal val noLabel: @Composable() (RowScope.() -> Unit) = {
    Text("No")
  }

  internal val openWebsiteTitle: @Composable() () -> Unit = {
    Text("Open Website?")
  }

  /**
   * Unlike the other labels, this one adds 16 dp on each side, so it is 32 dp wider than its text.
   */
  internal val closeLabel: @Composable() () -> Unit = {
    Text("Close", Modifier.padding(horizontal = 16.0.dp))
  }
}
