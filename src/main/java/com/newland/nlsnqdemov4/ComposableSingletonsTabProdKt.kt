/*
 * Holds fixed composable lambdas that each show one text label, kept as shared single instances
 * instead of new lambdas per composition. Most take a RowScope receiver, which suits row content
 * slots such as a button's content; setPriceTitle and priceLabel take no receiver.
 */
package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal object ComposableSingletonsTabProdKt {
  internal val saveLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Save")
  }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Cancel")
  }

  internal val setPriceTitle: @Composable() () -> Unit = {
    Text("Set Price")
  }

  internal val priceLabel: @Composable() () -> Unit = {
    Text("Price (max 99999.99)")
  }

  /**
   * Center alignment only shows when the Text is given more width than its words need.
   */
  internal val pictureLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Picture", textAlign = TextAlign.Center)
  }

  internal val editProductLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Edit Product")
  }

  internal val addProductLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Add Product")
  }

  /**
   * Same words as setPriceTitle, but the RowScope receiver means the two cannot be swapped between
   * slots.
   */
  internal val setPriceLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Set Price")
  }
}
