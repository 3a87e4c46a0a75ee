/*
 * Shows a tracing practice screen where the user switches between a Chinese and an English sample
 * word and can reset the drawing. The mode, the sample word and an integer counter live in
 * remembered state. Every mode change or reset increments the counter, and the counter is passed
 * to the canvas as its key for resetting.
 */
package com.drarevik.pratices.ui.test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevik.pratices.views.PracticeMode
import com.drarevik.pratices.views.WritingPracticeCanvas
import com.tortetra.common.util.Logger

@Composable
fun PracticeTestPage() {
    // Status and navigation bar padding keep the practice content clear of the system bars while
    // it fills the rest of the screen.
    Box(modifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .navigationBarsPadding()) {
        WritingPracticeScreen()
    }
}

@Composable
fun WritingPracticeScreen() {
    // Starts with the Chinese sample so the word matches the initial CHINESE mode on the next
    // line.
    var textToDraw by remember { mutableStateOf("你好") }
    var mode by remember { mutableStateOf(PracticeMode.CHINESE) }
    var refreshTrigger by remember { mutableIntStateOf(0) } // 用于刷新（重置画布）

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = "写字练习 (描红)", style = MaterialTheme.typography.headlineMedium)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each radio button sets the mode and the sample word together and increments the
            // counter, so the canvas gets a new key even when the current mode is selected again.
            RadioButton(selected = mode == PracticeMode.CHINESE, onClick = {
                mode = PracticeMode.CHINESE
                textToDraw = "你好" // 中文示例
                refreshTrigger++
            })
            Text("中文")
            RadioButton(selected = mode == PracticeMode.ENGLISH, onClick = {
                mode = PracticeMode.ENGLISH
                textToDraw = "Hello" // 英文示例
                refreshTrigger++
            })
            Text("英文")
        }

        Spacer(modifier = Modifier.height(16.dp))

        // weight(1f) gives the canvas the column height left over after the title, the row, the
        // spacers and the button; onComplete only writes a debug log.
        WritingPracticeCanvas(
            key = refreshTrigger,
            word = textToDraw,
            mode = mode,
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
            strokeWidth = 10.dp, // 手写笔的粗细
            onComplete = { Logger.debug("PracticeTest", "练习完成!") }
        )
        Spacer(modifier = Modifier.height(16.dp))

        // The word and mode stay unchanged here, and only the key changes.
        Button(onClick = {
            // 重置画布：增加 refreshTrigger 的值
            refreshTrigger++
        }) {
            Text("重置练习")
        }
    }
}
