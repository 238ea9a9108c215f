/*
 * Runs a point-of-sale tab in which scanned products build a cart that the user can edit and then
 * pay for by credit or cash. TabPos holds the cart list and the payment-screen flag. It passes
 * them down to TransactionScreen or PaymentScreen, which change nothing themselves and only report
 * user actions through callbacks. Each new product state from the shared view model adds or
 * increments a cart line and speaks the quantity, title and running total. Selecting the tab
 * switches the barcode scanner to point-of-sale symbologies and starts an empty cart; deselecting
 * it restores the default symbologies.
 */
package com.newland.nlsnqdemov4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

/**
 * Owns the cart state for the tab, and onClose is called whenever a sale is cancelled or
 * completed. Every cart change replaces the list with a new one rather than mutating it, so that
 * Compose sees a new state value and recomposes.
 */
@Composable
fun TabPos(
    isSelected: Boolean,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // The view model's productState is the only source of scanned items here, and each new value
    // emitted re-runs the scan effect below.
    val viewModel: NLSViewModel = viewModel()
    val productState by viewModel.productState.collectAsState()
    
    // Cart lines are unique by id. A repeated scan increments the existing line's quantity instead
    // of appending a duplicate.
    var cartItems by remember { mutableStateOf(emptyList<CartItem>()) }
    // Chooses which of the two child screens is shown; it is reset to false on tab selection, on
    // cancel and on completion.
    var isPaymentScreen by remember { mutableStateOf(false) }
    
    // Configure barcode scanner symbologies when this tab is selected/deselected
    LaunchedEffect(isSelected) {
        try {
            val config = BarcodeScannerConfig(context.applicationContext)
            // Selecting the tab also clears any cart and payment screen left over from an earlier
            // visit, so each visit starts a fresh sale.
            if (isSelected) {
                config.applyPosSymbologies()
                isPaymentScreen = false
                cartItems = emptyList()
            } else {
                config.applyDefaultSymbologies()
            }
        } catch (e: Throwable) {
            // Symbology configuration failures are ignored
        }
    }
    
    // React to successful barcode scans
    LaunchedEffect(productState) {
        // Scans are ignored while the tab is not selected or while the payment screen is open, so
        // the cart cannot change during payment.
        if (isSelected && !isPaymentScreen && productState is NLSViewModel.ProductUiState.Success) {
            val product = (productState as NLSViewModel.ProductUiState.Success).item
            // The cart key falls back from EAN to UPC to title to "unknown", so products lacking
            // all three identifiers share one cart line.
            val barcode = product.ean ?: product.upc ?: product.title ?: "unknown"
            
            val existingItemIndex = cartItems.indexOfFirst { it.id == barcode }
            val newCartItems: List<CartItem>
            
            // Example: scanning EAN 123 twice gives one line with id 123, first at quantity 1 and
            // then at quantity 2.
            if (existingItemIndex != -1) {
                val newList = cartItems.toMutableList()
                newList[existingItemIndex] = newList[existingItemIndex].copy(quantity = newList[existingItemIndex].quantity + 1)
                newCartItems = newList
                cartItems = newCartItems
            } else {
                val newItem = CartItem(id = barcode, product = product, quantity = 1)
                newCartItems = cartItems + newItem
                cartItems = newCartItems
            }
            
            // first cannot throw here, because the line with this id was just inserted or updated
            // in newCartItems.
            val qty = newCartItems.first { it.id == barcode }.quantity
            // Items without a recorded price are charged 9.99 each. For example, one item at
            // 139.99 plus two unpriced items totals 139.99 + 19.98 = 159.97.
            val total = newCartItems.sumOf { (it.product.lowestRecordedPrice ?: 9.99) * it.quantity }
            val productTitle = product.title ?: "Product"
            // Locale.US makes the spoken total always use a dot as the decimal separator, whatever
            // the device locale.
            TtsHelper.speak("$qty $productTitle, total ${"$"}${"%.2f".format(Locale.US, total)}")
        }
    }
    
    if (isPaymentScreen) {
        PaymentScreen(
            cartItems = cartItems,
            onCancel = { isPaymentScreen = false },
            onComplete = {
                cartItems = emptyList()
                isPaymentScreen = false
                onClose()
            }
        )
    } else {
        // Quantity changes are spoken like scans, but removals and cancels are silent.
        TransactionScreen(
            cartItems = cartItems,
            onUpdateQuantity = { id, delta ->
                val index = cartItems.indexOfFirst { it.id == id }
                if (index != -1) {
                    val item = cartItems[index]
                    // A delta that brings the quantity to zero or below removes the line at once,
                    // with no confirmation dialog. So pressing "-" on a quantity of 1 drops the
                    // item.
                    val newQty = item.quantity + delta
                    if (newQty <= 0) {
                        cartItems = cartItems.filterIndexed { i, _ -> i != index }
                    } else {
                        val newList = cartItems.toMutableList()
                        newList[index] = item.copy(quantity = newQty)
                        cartItems = newList
                        val total = newList.sumOf { (it.product.lowestRecordedPrice ?: 9.99) * it.quantity }
                        val productTitle = item.product.title ?: "Product"
                        TtsHelper.speak("$newQty $productTitle, total ${"$"}${"%.2f".format(Locale.US, total)}")
                    }
                }
            },
            onRemove = { id ->
                cartItems = cartItems.filter { it.id != id }
            },
            onCancel = {
                cartItems = emptyList()
                onClose()
            },
            onPay = {
                if (cartItems.isNotEmpty()) {
                    // The Pay button is already disabled for an empty cart; this check also keeps
                    // the payment screen from opening with nothing to pay.
                    isPaymentScreen = true
                }
            }
        )
    }
}

/**
 * Stateless with respect to the cart: it renders cartItems and forwards every edit to its caller.
 * The only state it keeps itself is which item is awaiting removal confirmation.
 */
@Composable
fun TransactionScreen(
    cartItems: List<CartItem>,
    onUpdateQuantity: (String, Int) -> Unit,
    onRemove: (String) -> Unit,
    onCancel: () -> Unit,
    onPay: () -> Unit
) {
    // Holds the id of the line whose Remove was pressed; non-null shows the dialog, and both
    // buttons and dismissal reset it to null.
    var showRemoveConfirmationForId by remember { mutableStateOf<String?>(null) }
    
    if (showRemoveConfirmationForId != null) {
        AlertDialog(
            onDismissRequest = { showRemoveConfirmationForId = null },
            confirmButton = { 
                Button(
                    onClick = { 
                        onRemove(showRemoveConfirmationForId!!)
                        showRemoveConfirmationForId = null
                    }
                ) { Text("Yes") }
            },
            dismissButton = { 
                TextButton(onClick = { showRemoveConfirmationForId = null }) { Text("No") }
            },
            title = { Text("Remove Item") },
            text = { Text("Remove this item from the cart?") }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Weight 1f lets the item list take all height left over after the total and button cards.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
            ) {
                // Each row's buttons pass the line id, not an index, so the parent looks the line
                // up again against its current list.
                items(cartItems) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(item.product.title ?: "Product", modifier = Modifier.weight(1f))
                        TextButton(onClick = { onUpdateQuantity(item.id, -1) }) { Text("-") }
                        Text("${item.quantity}")
                        TextButton(onClick = { onUpdateQuantity(item.id, 1) }) { Text("+") }
                        // Remove only opens the confirmation dialog; onRemove runs when the user
                        // presses Yes.
                        TextButton(onClick = { showRemoveConfirmationForId = item.id }) { Text("Remove") }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Uses the same 9.99 fallback as the spoken total. It is not rounded, only formatted to
        // two decimals.
        val total = cartItems.sumOf { (it.product.lowestRecordedPrice ?: 9.99) * it.quantity }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Total: ${"$"}${"%.2f".format(total)}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = onCancel,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) { Text("Cancel") }

                // Pay stays disabled until the cart has at least one line.
                Button(
                    onClick = onPay,
                    enabled = cartItems.isNotEmpty()
                ) { Text("Pay") }
            }
        }
    }
}

/**
 * Shows the amount due, then a choice of Credit or Cash. The selected method decides which input
 * form is shown, and Complete hands control back to the caller.
 */
@Composable
fun PaymentScreen(
    cartItems: List<CartItem>,
    onCancel: () -> Unit,
    onComplete: () -> Unit
) {
    // null means no method has been chosen yet; the buttons below set it to "Credit" or "Cash".
    var selectedPaymentMethod by remember { mutableStateOf<String?>(null) }
    
    // Counts units, not lines: two lines with quantities 2 and 3 give 5.
    val totalItems = cartItems.sumOf { it.quantity }
    // Rounded to cents: summed prices carry a binary excess (139.99 + 1.99 gives
    // 141.98000000000002), which would leave the exact cash short.
    val totalAmount = Math.round(cartItems.sumOf { (it.product.lowestRecordedPrice ?: 9.99) * it.quantity } * 100) / 100.0

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                Text("Payment Summary", style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(16.dp))
                Text("Total Items: $totalItems")
                Text("Amount Due: ${"$"}${"%.2f".format(totalAmount)}", style = MaterialTheme.typography.titleLarge)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // The three branches are exclusive, so exactly one form or the method choice is
                // shown at any time.
                if (selectedPaymentMethod == null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(onClick = { selectedPaymentMethod = "Credit" }) { Text("Credit") }
                        Button(onClick = { selectedPaymentMethod = "Cash" }) { Text("Cash") }
                    }
                } else if (selectedPaymentMethod == "Credit") {
                    OutlinedTextField(
                        value = "",
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Card Number") }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(value = "", onValueChange = { }, modifier = Modifier.weight(1f), label = { Text("MM/YY") })
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedTextField(value = "", onValueChange = { }, modifier = Modifier.weight(1f), label = { Text("CVV") })
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = "",
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Cardholder Name") }
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // In the Credit branch, Complete calls onComplete directly; nothing in this
                    // branch reads the card fields.
                    Button(
                        onClick = onComplete,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Complete") }
                } else if (selectedPaymentMethod == "Cash") {
                    // This state is remembered inside the Cash branch, so going back to the method
                    // choice and picking Cash again starts with an empty field.
                    var cashAmount by remember { mutableStateOf("") }
                    // Empty or non-numeric input counts as 0.0, which shows the full total as
                    // missing.
                    val cashDouble = cashAmount.toDoubleOrNull() ?: 0.0
                    // Example: with a total of 141.98, entering 150 gives 8.02 change due, while
                    // entering 100 shows 41.98 missing.
                    val changeAmount = cashDouble - totalAmount
                    
                    OutlinedTextField(
                        value = cashAmount,
                        onValueChange = { cashAmount = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Cash Received") }
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    if (changeAmount < 0) {
                        Text("Missing: ${"$"}${"%.2f".format(-changeAmount)}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                    } else {
                        Text("Change Due: ${"$"}${"%.2f".format(changeAmount)}", color = Color(0xFF388E3C), style = MaterialTheme.typography.titleMedium)
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    // Complete is enabled only once the cash received covers the rounded total.
                    Button(
                        onClick = onComplete,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = changeAmount >= 0
                    ) { Text("Complete") }
                }
                
                // Pushes the Back/Cancel button to the bottom of the card, whichever branch is
                // shown.
                Spacer(modifier = Modifier.weight(1f))
                // Steps back one level: from a chosen method to the method choice, or from the
                // method choice to the transaction screen with the cart kept.
                Button(
                    onClick = { 
                        if (selectedPaymentMethod != null) {
                            selectedPaymentMethod = null
                        } else {
                            onCancel()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (selectedPaymentMethod != null) "Back to Payment Method" else "Cancel Payment")
                }
            }
        }
    }
}
