/*
 * Maps each way a question takes its answer to a fixed integer code stored in value.
 */
package com.tortetra.common.projectbase.model

enum class QuestionShowType(val value: Int) {
    ENG_LISTEN_WRITE(1),                //听写类题目（要键盘输入内容）
    MATH_SELECT(2),                     //数学类题目（要从选项中选择）
    MATH_INPUT(3),                      //数学类题目（要数字键盘输入答案）
    CHINESE_LISTEN_WRITE(4),            //中文听写类任务（要语音识别）
}
