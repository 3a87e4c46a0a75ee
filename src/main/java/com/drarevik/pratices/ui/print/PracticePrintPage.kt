/*
 * Shows an arithmetic worksheet and sends it to the printer. The composable gets a
 * PracticePrintViewModel, fills its question list once, and passes that list to
 * PracticePrintContentView for display. The print button starts a coroutine that turns the same
 * list into page bitmaps through the capture controller. It then hands those bitmaps to the view
 * model's printBitmaps, and a local flag stops a second capture from starting while one is
 * running.
 */
package com.drarevik.pratices.ui.print

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.utils.rememberCaptureController
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.Logger
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlinx.coroutines.launch

@Composable
fun PracticePrintPage(gradeIndex: Int, title: String) {
    val context = LocalContext.current
    val resources = LocalContext.current.resources
    // The fixed key means each lookup in the same ViewModel store returns the same instance, so
    // the questions survive recomposition and configuration changes instead of being regenerated.
    val viewModel: PracticePrintViewModel = viewModel<PracticePrintViewModel>(
        key = "PracticePrintPage",
        factory = PracticeVMFactory(resources)
    )
    val scope = rememberCoroutineScope()
    val captureController = rememberCaptureController()
    // Plain remembered UI state, not held in the view model; it is true from the start of a
    // capture until that capture's finally block runs.
    var isCapturingPics by remember { mutableStateOf(false) }
    // The worksheet is made on the device: one printed page of sums and differences up to 100.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs on each entry into composition, and the emptiness check keeps
        // an existing list, so a retained view model does not get a new set of random sums.
        if (viewModel.questions.isEmpty()) {
            // Each (question, answer) pair becomes a bean whose pid and qid are both its
            // zero-based index (the first gets "0") and whose answer is the number as text, with
            // no speech URL.
            viewModel.questions.addAll(viewModel.generateQuestions(60, 100).mapIndexed { i, (q, a) ->
                QuestionBean(pid = "$i", qid = "$i", speechUrl = null, answer = "$a", question = q)
            })
        }
    }

    Box(modifier = Modifier.fillMaxSize().safeSystemBarsPadding()) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTitleBar(
                title = title,
                onBackClick = {
                    ZNavigator.popBackStack()
                }
            )
            // weight(1f) gives the list the height left after the title bar, the button and the
            // optional preview row.
            PracticePrintContentView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                viewModel.questions
            )

            Button(
                onClick = {
                    // Ignore clicks while a capture is already running
                    if (!isCapturingPics) {
                        scope.launch {
                            try {
                                isCapturingPics = true
                                // The capture reads viewModel.questions, the same list the content
                                // view shows, and the progress callback only logs cur/total.
                                val bitmaps = captureController.captureAllPagesAsync(
                                    content = viewModel.questions,
                                    onProgress = { cur, total: Int ->
                                        Logger.error("---","------------progress::: $cur/$total")
                                    }
                                )
                                // An empty result starts no print job.
                                if (bitmaps.isNotEmpty()) {
                                    viewModel.printBitmaps(context, "PracticePrint", bitmaps)
                                }
                            } catch (e: Exception) {
                                // Failures are logged and swallowed, so the coroutine ends
                                // normally, and finally still clears the flag so the button
                                // accepts clicks again.
                                Logger.error("---", "------------exception::: ${e.message}")
                            } finally {
                                isCapturingPics = false
                            }
                        }
                    }
                }
            ) {
                Text("打印")
            }

            // The preview row appears only when pageBitmaps has entries; each page fills the 200dp
            // height, is 200dp wide, and has a 10dp gap before it.
            if (viewModel.pageBitmaps.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White)) {
                    for (bmp in viewModel.pageBitmaps) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "",
                            modifier = Modifier.padding(start = 10.dp).fillMaxHeight().width(200.dp)
                        )
                    }
                }
            }
        }
    }
}
