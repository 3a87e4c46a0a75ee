/*
 * Holds the worksheet state and does the arithmetic and printing behind the print page. Questions
 * and page bitmaps live in snapshot state lists, so composables that read them recompose when
 * entries change. generateQuestions makes random question/answer pairs that the page wraps in
 * QuestionBeans, and printBitmaps sends captured page bitmaps to the system print service.
 */
package com.drarevik.pratices.ui.print

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.drarevik.pratices.utils.PrintAdapter
import com.tortetra.common.projectbase.model.QuestionBean
import kotlin.random.Random

class PracticePrintViewModel(val resources: Resources) : ViewModel() {
    val questions = mutableStateListOf<QuestionBean>()
    val pageBitmaps = mutableStateListOf<Bitmap>()


    /**
     * Uses rejection sampling: it draws operands and keeps only valid, unseen questions. It loops
     * until count are collected, so count must not exceed the number of distinct questions
     * possible for maxResult, or the loop never ends. A count of 0 returns an empty list.
     */
    fun generateQuestions(count: Int, maxResult: Int): List<Pair<String, Int>> {
        val result = mutableListOf<Pair<String, Int>>()
        val operators = listOf("+", "-")

        while (result.size < count) {
            val a = Random.nextInt(0, maxResult + 1)
            val b = Random.nextInt(0, maxResult + 1)
            val op = operators.random()
            var question = ""
            var valid = false
            var answer = 0

            when (op) {
                "+" -> {
                    // Both operands lie in 0..maxResult, so a sum can overflow the range; for
                    // example, 70 + 40 = 110 is dropped when maxResult is 100.
                    answer = a + b
                    if (answer in 0..maxResult) {
                        question = "$a + $b"
                        valid = true
                    }
                }
                "-" -> {
                    // The larger operand always goes first, so answers are never negative; for
                    // example, a = 30 and b = 80 gives "80 - 30" with answer 50.
                    if (a >= b) {
                        answer = a - b
                        if (answer in 0..maxResult) {
                            question = "$a - $b"
                            valid = true
                        }
                    } else {
                        answer = b - a
                        if (answer in 0..maxResult) {
                            question = "$b - $a"
                            valid = true
                        }
                    }
                }
            }

            // Duplicates are matched by question text only, so "3 + 5" and "5 + 3" both count.
            if (valid && result.none { it.first == question }) {
                result.add(question to answer)
            }
        }

        return result
    }

    fun printBitmaps(context: Context, jobName: String, bitmaps: List<Bitmap>) {
        if (bitmaps.isNotEmpty()) {
            // The safe cast leaves printManager null if the service is unavailable, and then print
            // is skipped without error.
            val printManager = (context.getSystemService(Context.PRINT_SERVICE) as? PrintManager)
            val adapter = PrintAdapter(context, bitmaps)

            // The builder sets no fields, so no media size, resolution or colour mode is fixed
            // here.
            printManager?.print(jobName, adapter, PrintAttributes.Builder().build())
        }
    }
}
