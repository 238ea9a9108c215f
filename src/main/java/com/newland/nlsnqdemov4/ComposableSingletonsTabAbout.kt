/*
 * Builds the static content of an About screen as composable lambdas held in a singleton object,
 * so each lambda instance is created once and reused. There are two pairs: a LazyItemScope lambda
 * that draws a Material3 Card, and a ColumnScope lambda declared just above it that fills the
 * card. The card lambdas take a LazyItemScope receiver, so they are meant to be placed as items of
 * a lazy list. Each card reads its content value only when it runs, after the object has finished
 * initializing.
 */
package com.newland.nlsnqdemov4

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Theme values are read inside the lambdas at composition time, so the cards follow whatever
 * MaterialTheme wraps them.
 */
internal object ComposableSingletonsTabAbout {
  val logoCardContent: @Composable() (ColumnScope.() -> Unit) =
      @Composable
      ColumnScope@ {
          // The ColumnScope receiver from Card is not used directly. This inner Column adds 16dp
          // padding and centers its children horizontally.
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
          ){
                // Joins the device model reported by Build.MODEL with a fixed app label. With
                // maxLines = 1, a long model name is cut off instead of wrapping, so the header
                // stays one line tall.
                Text(
                    text = Build.MODEL + " - NLSNqDemoV4 v1.0",
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
                
                // clip comes before background so the black fill follows the 16dp rounded corners.
                // If the order were swapped, the black would be drawn with square corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp) // Adjust size as needed
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ){
                    // The 0.6 fraction is measured against the Box width: on a 300dp-wide Box the
                    // logo gets 180dp. ContentScale.Fit then keeps the logo's aspect ratio within
                    // that width and the Box's 180dp height.
                    Image(
                        painter = painterResource(id = R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier.fillMaxWidth(0.6f), // Scales to 60% of the Box width
                        contentScale = ContentScale.Fit
                    )
                }
            }
      }

  val logoCard: @Composable() (LazyItemScope.() -> Unit) =
      @Composable
      LazyItemScope@ {
          // Passes logoCardContent as the card's content slot and fills the card with the
          // primaryContainer colour.
          Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
              containerColor = MaterialTheme.colorScheme.primaryContainer
            ),
            content = logoCardContent
          )
      }

  val guideCardContent: @Composable() (ColumnScope.() -> Unit) =
      @Composable
      ColumnScope@ {
          // The column has no fillMaxWidth, so it takes only the width its text needs. Children
          // are aligned to the start edge.
          Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ){
                // Heading for the list that follows; its 8dp bottom padding separates it from the
                // first entry.
                Text(
                    text = "Tab Selection Guide",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // Each entry is a separate Text with 2dp above and below, which leaves 4dp between
                // neighbouring entries.
                Text(
                    text = "• About: View the application logo and device model",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Text(
                    text = "• Prod: View product info for EAN/UPC codes",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Text(
                    text = "• Id's: View a parsing of ID's reads",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Text(
                    text = "• All Prods: View all locally saved products",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Text(
                    text = "• All Custs: View all locally saved customer IDs",
                  style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Text(
                    text = "• Surveys: Conduct customer surveys and view metrics",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Text(
                    text = "• Scan: View scanned barcodes and their history",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )
                
                Text(
                    text = "• Info: Display detailed device information and identifiers",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                // Adds 8dp between the last entry and the note below it.
                Spacer(modifier = Modifier.height(8.dp))

                // Smaller bodySmall text, dimmed by copying onPrimaryContainer at 0.7 alpha.
                Text(
                    text = "Note: After scanning, the app auto-switches to Product for EAN/UPC codes, ID's otherwise to Barcode.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                )
            }
      }

  val guideCard: @Composable() (LazyItemScope.() -> Unit) =
      @Composable
      LazyItemScope@ {
          // Uses surfaceVariant as the container colour, unlike the logo card's primaryContainer,
          // so the two cards look different.
          Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
              containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            content = guideCardContent
          )
      }
}
