/*
 * Draws the fixed text "Picture", centered; its RowScope receiver means it can only be called
 * inside a row, such as a button's content.
 */
package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

@Composable
fun RowScope.PictureButtonLabel() {
    // Centered label for the "Picture" button
    Text(text = "Picture", textAlign = TextAlign.Center)
}
