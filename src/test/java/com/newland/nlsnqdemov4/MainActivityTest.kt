package com.newland.nlsnqdemov4

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val device = Device()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() = device.started(rule, rule.activity)

    @Test
    fun startShowsTheNineTabsAndHome() {
        for (tab in listOf("Home", "Products", "Ids", "Scans", "All Products", "Customers", "Surveys", "Barcode", "Device")) {
            rule.onNodeWithText(tab).assertExists()
        }
        rule.onNodeWithContentDescription("Logo").assertIsDisplayed()
        rule.onNodeWithText("Tab Selection Guide").assertIsDisplayed()
    }
}
