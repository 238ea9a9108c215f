/*
 * Builds a two-section survey screen: an entry form that collects answers for one customer and
 * saves them through SurveyDbHelper, and a dashboard that loads and shows aggregate results.
 * SurveysTab holds the selected section and a reset counter. The form sits inside key(counter), so
 * bumping the counter throws away all of its remembered answers and builds it fresh; each bump is
 * paired with the view model's clearForNextSurvey. The customer ID is fed from the view model's
 * lastIdInfo into surveyCustomerId, and the questions only appear once that ID is set. Submitting
 * writes on the IO dispatcher, shows a toast and resets on success. The dashboard loads its
 * summary each time it enters composition and shows a spinner until the summary arrives.
 */
package com.newland.nlsnqdemov4

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * isSelected tells whether this tab is on screen; each switch to true returns to the form and
 * starts a clean survey, while a switch to false does nothing.
 */
@Composable
fun SurveysTab(isSelected: Boolean = false) {
    val selectedSection = remember { mutableStateOf(0) } // 0 for Form, 1 for Summary
    val model: NLSViewModel = viewModel()
    // The counter's value is the key wrapped around the form, so any change of the number makes
    // Compose drop the form's remembered state. For example, going from 0 to 1 puts npsScore back
    // to 5 and both yes/no answers back to null.
    val resetKey = remember { mutableStateOf(0) }

    // Both reset paths run through here: tab reselection, and the form's Restart button or a
    // successful submit. Each call bumps the key and also calls clearForNextSurvey, so local and
    // view-model state are cleared together.
    fun triggerReset() {
        resetKey.value++
        model.clearForNextSurvey()
    }

    // Runs on first composition and again whenever isSelected changes. If the tab starts out
    // selected, it resets once on first show.
    LaunchedEffect(isSelected) {
        if (isSelected) {
            selectedSection.value = 0
            triggerReset()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Sub-navigation TabRow
        TabRow(selectedTabIndex = selectedSection.value) {
            Tab(
                selected = selectedSection.value == 0,
                onClick = { selectedSection.value = 0 },
                text = { Text("Survey") }
            )
            Tab(
                    selected = selectedSection.value == 1,
            onClick = { selectedSection.value = 1 },
            text = { Text("Results") }
            )
        }

        // Tab content container
        when (selectedSection.value) {
            // The key block ties the form's identity to resetKey, so its remember calls start over
            // after each reset.
            0 -> key(resetKey.value) {
                SurveyEntryForm(
                    viewModel = model,
                    onReset = { triggerReset() }
                )
            }
            // Leaving this branch removes the dashboard from composition. Each visit to Results
            // therefore starts with a null summary and reloads it from the database.
            1 -> ResultsSummaryDashboard()
        }
    }
}

@Composable
fun SurveyEntryForm(viewModel: NLSViewModel, onReset: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is kept as a State object rather than a delegated value so the effect below can key on
    // its current value.
    val lastIdInfoState = viewModel.lastIdInfo.collectAsState()
    val customerId by viewModel.surveyCustomerId.collectAsState()

    // Restarts each time lastIdInfo emits a value that differs from the last one. The number is
    // preferred over the NUID; for example, a null number with nuid "A1" yields "A1". A value that
    // is null or blank is ignored. The candidate is only written while the current ID is blank, so
    // a later scan never replaces an ID that is already set.
    LaunchedEffect(lastIdInfoState.value) {
        val info = lastIdInfoState.value
        if (info != null) {
            // Prefer the ID number, then the NUID
            val candidateId = info.number ?: info.nuid ?: ""

            if (candidateId.isNotBlank()) {
                // Only fill in the customer ID while it is still empty
                if (customerId.isBlank()) {
                    viewModel.setSurveyCustomerId(candidateId)
                }
            }
        }
    }
    // null means the question is not answered yet. Submit refuses to save while either yes/no
    // answer is still null.
    var foundEverything by remember { mutableStateOf<Boolean?>(null) }
    var foundComment by remember { mutableStateOf("") }
    
    // The slider starts at 5 on the 0–10 scale, and the cleanliness slider below starts at 3 on
    // 1–5.
    var npsScore by remember { mutableStateOf(5) }
    
    var cleanlinessRating by remember { mutableStateOf(3) }
    
    var teamMemberAnswer by remember { mutableStateOf<Boolean?>(null) }
    var teamMemberComment by remember { mutableStateOf("") }
    
    val scrollState = rememberScrollState()
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(text = "Customer Survey", style = MaterialTheme.typography.headlineMedium)

        // The value change handler is empty and the field is read-only, so the text only changes
        // when the view model's surveyCustomerId changes.
        OutlinedTextField(
            value = customerId,
            onValueChange = {  },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Customer ID") },
            placeholder = { Text("Scan or type ID") },
            readOnly = true
        )

        // The questions and buttons are hidden while the customer ID is blank.
        if (customerId.isNotBlank()) {
            // 1. Question: Found Everything (Yes/No + Textbox on No)
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Did you find everything you were looking for today?", fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = foundEverything == true, onClick = { foundEverything = true })
                        Text("Yes")
                        Spacer(Modifier.width(16.dp))
                        RadioButton(selected = foundEverything == false, onClick = { foundEverything = false })
                        Text("No")
                    }
                    // The comment box only shows for No. Text typed there stays in state if the
                    // answer flips back to Yes, but it is saved as null in that case.
                    if (foundEverything == false) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = foundComment,
                            onValueChange = { foundComment = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("What were you looking for?") }
                        )
                    }
                }
            }

            // 2. Question: Numbers (0 to 10) - NPS
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "On a scale of 0 to 10, how likely are you to recommend our store to a friend or colleague?", fontWeight = FontWeight.Bold)
                    // With steps = 9 the slider has 11 stops, 0 through 10. roundToInt snaps the
                    // reported float to a whole score, for example 6.6 becomes 7.
                    Slider(
                        value = npsScore.toFloat(),
                        onValueChange = { npsScore = it.roundToInt() },
                        valueRange = 0f..10f,
                        steps = 9
                    )
                    Text("Score: $npsScore / 10", modifier = Modifier.align(Alignment.CenterHorizontally))
                }
            }

            // 3. Question: Number (1 to 5) Clean, Organized Store
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "How would you rate the cleanliness and organization of our store?", fontWeight = FontWeight.Bold)
                    // With steps = 3 the slider has 5 stops, 1 through 5, and the value is rounded
                    // the same way.
                    Slider(
                        value = cleanlinessRating.toFloat(),
                        onValueChange = { cleanlinessRating = it.roundToInt() },
                        valueRange = 1f..5f,
                        steps = 3
                    )
                    Text("Rating: $cleanlinessRating / 5", modifier = Modifier.align(Alignment.CenterHorizontally))
                }
            }

            // 4. Question: Team Member Yes/No + Textbox on Yes
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Did a specific team member go above and beyond for you today?", fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = teamMemberAnswer == true, onClick = { teamMemberAnswer = true })
                        Text("Yes")
                        Spacer(Modifier.width(16.dp))
                        RadioButton(selected = teamMemberAnswer == false, onClick = { teamMemberAnswer = false })
                        Text("No")
                    }
                    // Here the name box only shows for Yes; for No, staffName is saved as null.
                    if (teamMemberAnswer == true) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = teamMemberComment,
                            onValueChange = { teamMemberComment = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Who did you receive help from?") }
                        )
                    }
                }
            }
            
            // 5. Reset and Submit buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reset Button
                OutlinedButton(
                    onClick = {
                        onReset()
                    },
                    modifier = Modifier
                        .weight(1f)
                ) {
                    Text("Restart")
                }

                // Both yes/no answers must be chosen; the sliders always hold a value, so they
                // need no check.
                Button(
                    onClick = {
                        if (foundEverything != null && teamMemberAnswer != null) {
                            // The Survey is built on the main thread at click time, so the
                            // coroutine saves exactly the answers shown when Submit was pressed.
                            val dbHelper = SurveyDbHelper(context)
                            val survey = Survey(
                                customerId = customerId,
                                productAvailability = foundEverything!!,
                                missingItems = if (foundEverything == false) foundComment else null,
                                nps = npsScore,
                                storePresentation = cleanlinessRating,
                                staffRecognition = teamMemberAnswer!!,
                                staffName = if (teamMemberAnswer == true) teamMemberComment else null
                            )
                            // The coroutine runs in the form's composition scope. The insert runs
                            // on the IO dispatcher, and a return value of -1L counts as a failure.
                            scope.launch {
                                 val success = withContext(Dispatchers.IO) {
                                     dbHelper.insertSurvey(survey) != -1L
                                 }
                                 if (success) {
                                     Toast.makeText(context, "Survey Submitted", Toast.LENGTH_SHORT).show()
                                     // On success, onReset bumps the key and clears all local
                                     // answers. On failure the answers stay in place so the user
                                     // can retry.
                                     onReset() // Clears all fields after submission
                                 } else {
                                     Toast.makeText(context, "Failed to submit", Toast.LENGTH_SHORT).show()
                                 }
                            }
                        } else {
                            Toast.makeText(context, "Please answer all yes/no questions", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Submit")
                }
            }
        }

        Spacer(modifier = Modifier.height(60.dp))
    }
}

/**
 * Reads the aggregate counts and averages from SurveyDbHelper and shows them as cards. Null state
 * means the data is still loading.
 */
@Composable
fun ResultsSummaryDashboard() {
    val context = LocalContext.current
    var summary by remember { mutableStateOf<SurveySummary?>(null) }

    // The Unit key makes this run once each time the dashboard enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Load the summary on a background thread
        withContext(Dispatchers.IO) {
            // The state is written from the IO thread. Compose snapshot state accepts writes from
            // any thread and triggers a recomposition.
            summary = SurveyDbHelper(context).getSummary()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(text = "Results Summary", style = MaterialTheme.typography.headlineMedium)

        // Display a loading indicator until the summary data is loaded.
        if (summary == null) {
            // The spinner stays up for as long as the summary is null; no separate path for a
            // failed load exists here.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        } else {
            // s is a stable non-null copy, so the cards below can read fields without repeated
            // null checks.
            val s = summary!!

            // Total Surveys Card
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Total Surveys Submitted", fontWeight = FontWeight.Bold)
                    Text(text = s.totalSurveys.toString(), style = MaterialTheme.typography.headlineSmall)
                }
            }

            // Product Availability Card with Progress Bar
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Product Availability (Found Everything)", fontWeight = FontWeight.Bold)
                    // The share of Yes answers as a percentage, for example 3 of 4 gives 75.0.
                    // When there are zero surveys it falls back to 0 instead of dividing by zero.
                    val percentage = if (s.totalSurveys > 0) (s.productAvailabilityYesCount.toFloat() / s.totalSurveys) * 100 else 0f
                    Text(text = "%.1f".format(percentage) + "% (${s.productAvailabilityYesCount} / ${s.totalSurveys})", style = MaterialTheme.typography.headlineSmall)
                    // The bar takes a 0–1 fraction, so 75.0 becomes 0.75.
                    LinearProgressIndicator(
                        progress = { if (s.totalSurveys > 0) percentage / 100f else 0f },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            }

            // Populated Summary Values Cards
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Average Net Promoter Score", fontWeight = FontWeight.Bold)
                    // The averages are shown with one decimal. String.format uses the default
                    // locale, so the decimal separator may not be a dot.
                    Text(text = "%.1f".format(s.avgNps) + " / 10.0", style = MaterialTheme.typography.headlineSmall)
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Average Store Presentation", fontWeight = FontWeight.Bold)
                    Text(text = "%.1f".format(s.avgStorePresentation) + " / 5.0", style = MaterialTheme.typography.headlineSmall)
                }
            }

            // Staff Recognition Card with Progress Bar
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = "Staff Recognition", fontWeight = FontWeight.Bold)
                    // Works the same way as the availability card, for example 1 Yes of 4 surveys
                    // shows "25.0% (1 / 4)" and a quarter-filled bar.
                    val percentage = if (s.totalSurveys > 0) (s.staffRecognitionYesCount.toFloat() / s.totalSurveys) * 100 else 0f
                    Text(text = "%.1f".format(percentage) + "% (${s.staffRecognitionYesCount} / ${s.totalSurveys})", style = MaterialTheme.typography.headlineSmall)
                    LinearProgressIndicator(
                        progress = { if (s.totalSurveys > 0) percentage / 100f else 0f },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            }
        }

        // Bottom padding keeps the last card from sitting flush against the screen edge when
        // scrolled to the end.
        Spacer(modifier = Modifier.height(60.dp))
    }
}
