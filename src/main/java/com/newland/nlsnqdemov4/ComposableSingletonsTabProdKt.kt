package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/**
 * Each val is created once when the object loads, so every use shares one lambda instance.
 */
internal object ComposableSingletonsTabProdKt {
  internal val lambda1741642907: @Composable() (RowScope.() -> Unit) = {
    Text("Save")
  }

  internal val lambda1189547700: @Composable() (RowScope.() -> Unit) = {
    Text("Cancel")
  }

  internal val lambda1718035335: @Composable() () -> Unit = {
    Text("Set Price")
  }

  /**
   * The 99999.99 cap is label text only; nothing here checks entered values.
   */
  internal val lambda1544786220: @Composable() () -> Unit = {
    Text("Price (max 99999.99)")
  }

  internal val lambda1856835514: @Composable() (RowScope.() -> Unit) = {
    Text("Picture", textAlign = TextAlign.Center)
  }

  internal val lambda2025874805: @Composable() (RowScope.() -> Unit) = {
    Text("Edit Product")
  }

  internal val lambda365408680: @Composable() (RowScope.() -> Unit) = {
    Text("Add Product")
  }

  internal val lambda1564538568: @Composable() (RowScope.() -> Unit) = {
    Text("Set Price")
  }
}
