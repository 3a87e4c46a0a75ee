/*
 * Renders HighRateErrAndWeaksView in three Compose previews, one per ShareUiErrNotebookCategory,
 * with every controller request answered inside the preview from fixed JSON strings. Each preview
 * function picks a category and a textbook id and hands off to one shared private content
 * composable. That composable builds a ShareUiHighRateErrAndWeakController whose onRequest
 * callback appends to a snapshot list. A LaunchedEffect keyed on that list's size drains it oldest
 * first, picks a JSON body by request type and category, and passes the body back through
 * submitRequestResult. The request list is the only state shared between the controller callback
 * and the effect.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory

/**
 * A fixed 390 by 844 dp canvas with a background, the same on all three previews, so they render
 * in one phone-sized frame and can be compared side by side.
 */
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
@Composable
fun HighRateErrAndWeaksChinesePreview() {
    // tb_cn_1 is the first entry of the Chinese TextbookOptions list and the textbookId on both
    // Chinese LessonDistribution rows below.
    HighRateErrAndWeaksPreviewContent(
        category = ShareUiErrNotebookCategory.Chinese,
        textbookId = "tb_cn_1"
    )
}

/**
 * The English preview opens on tb_en_2, which is the second of the two English TextbookOptions
 * entries rather than the first.
 */
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
@Composable
fun HighRateErrAndWeaksEnglishPreview() {
    // tb_en_2 is also the textbookId on all three English LessonDistribution rows, so the selected
    // textbook and the distribution data agree.
    HighRateErrAndWeaksPreviewContent(
        category = ShareUiErrNotebookCategory.English,
        textbookId = "tb_en_2"
    )
}

/**
 * Same frame as the other two previews; the three functions differ only in category and
 * textbookId.
 */
@Preview(showBackground = true, widthDp = 390, heightDp = 844)
@Composable
fun HighRateErrAndWeaksMathPreview() {
    // tb_math_1 is the first Math textbook option and the textbookId of both Math
    // LessonDistribution rows.
    HighRateErrAndWeaksPreviewContent(
        category = ShareUiErrNotebookCategory.Math,
        textbookId = "tb_math_1"
    )
}

/**
 * Hosts the controller and the request-answering loop for one category. The when branches below
 * switch on the category parameter directly, so category is read again on every JSON lookup, not
 * only when the controller is built.
 */
@Composable
private fun HighRateErrAndWeaksPreviewContent(
    category: ShareUiErrNotebookCategory,
    textbookId: String
) {
    // A snapshot state list, so an add from onRequest changes requests.size, which the effect key
    // reads during composition. With a plain MutableList, Compose would not be notified and the
    // effect would never rerun for new requests.
    val requests = remember { mutableStateListOf<ShareUiHighRateErrAndWeakRequest>() }
    // remember has no keys, so the controller is created once for the life of this composable with
    // the first category and textbookId. A later change to either argument would reach the JSON
    // branches but not the controller.
    val controller = remember {
        // onRequest only enqueues, so the callback returns before any result for that request is
        // submitted; the answer arrives later from the effect.
        ShareUiHighRateErrAndWeakController(
            category = category,
            textbookId = textbookId,
            onRequest = { request -> requests.add(request) }
        )
    }
    // Answers every queued request with canned JSON for the preview.
    LaunchedEffect(requests.size) {
        // The effect is relaunched whenever requests.size differs from the previous composition,
        // including after this loop's own removals. Each run drains the list until it is empty, so
        // a relaunch that finds nothing queued ends at once. Because isNotEmpty is checked on
        // every pass, requests added while earlier ones are being answered are also picked up, for
        // example if submitRequestResult leads the controller to call onRequest again.
        while (requests.isNotEmpty()) {
            // removeAt(0) takes the oldest request first, so answers go back in the order the
            // controller raised them. With TextbookOptions queued before LessonDistribution, the
            // TextbookOptions answer is submitted first.
            val request = requests.removeAt(0)
            // The when is used as a value with no else branch, so it must cover every request
            // type. Adding a new ShareUiHighRateErrAndWeakRequestType stops this file from
            // compiling until a JSON body is chosen for it, and the same holds for each nested
            // when over category.
            val payloadJson = when (request.type) {
                // TextbookOptions is the only body that is a bare JSON array of label and
                // textbookId pairs, with no success, code, msg or data wrapper. Each category
                // lists two textbooks, and the textbookId each preview passes is one of its own
                // category's two.
                ShareUiHighRateErrAndWeakRequestType.TextbookOptions -> when (category) {
                    // trimIndent strips the common leading whitespace and the blank first and last
                    // lines, so the submitted string begins with the opening bracket rather than
                    // with a newline and indentation.
                    ShareUiErrNotebookCategory.Chinese -> """
                        [
                          {"label":"部编版一年级上","textbookId":"tb_cn_1"},
                          {"label":"部编版一年级下","textbookId":"tb_cn_2"}
                        ]
                    """.trimIndent()
                    // The English and Math textbook lists use the same two labels and differ only
                    // in their textbookId values.
                    ShareUiErrNotebookCategory.English -> """
                        [
                          {"label":"人教版二年级上","textbookId":"tb_en_1"},
                          {"label":"人教版二年级下","textbookId":"tb_en_2"}
                        ]
                    """.trimIndent()
                    ShareUiErrNotebookCategory.Math -> """
                        [
                          {"label":"人教版二年级上","textbookId":"tb_math_1"},
                          {"label":"人教版二年级下","textbookId":"tb_math_2"}
                        ]
                    """.trimIndent()
                }
                // Not split by category: every preview gets the same envelope with currentPlans,
                // pausedPlans and recentCompletedPlans all empty, so these previews only reach the
                // case where all three plan lists are empty.
                ShareUiHighRateErrAndWeakRequestType.CurrentWeakPlan -> """
                    {
                      "success": true,
                      "code": 200,
                      "msg": "ok",
                      "data": {
                        "currentPlans": [],
                        "pausedPlans": [],
                        "recentCompletedPlans": []
                      }
                    }
                """.trimIndent()
                // LessonDistribution bodies use the success, code, msg, data envelope, with data
                // as an array of lesson rows. Each row carries textbookId, textbookName, unitId,
                // lessonId, courseName and a count.
                ShareUiHighRateErrAndWeakRequestType.LessonDistribution -> when (category) {
                    // The two Chinese rows share unitId 1, differ by lessonId, and have counts 6
                    // and 3.
                    ShareUiErrNotebookCategory.Chinese -> """
                        {
                          "success": true,
                          "code": 200,
                          "msg": "ok",
                          "data": [
                            {"textbookId":"tb_cn_1","textbookName":"部编版一年级上","unitId":1,"lessonId":1,"courseName":"古诗两首","count":6},
                            {"textbookId":"tb_cn_1","textbookName":"部编版一年级上","unitId":1,"lessonId":2,"courseName":"春晓","count":3}
                          ]
                        }
                    """.trimIndent()
                    // Each English row has its own unitId and lessonId, running 1 to 3, with
                    // counts 9, 5 and 2 in descending order.
                    ShareUiErrNotebookCategory.English -> """
                        {
                          "success": true,
                          "code": 200,
                          "msg": "ok",
                          "data": [
                            {"textbookId":"tb_en_2","textbookName":"人教版二年级下","unitId":1,"lessonId":1,"courseName":"UNIT ONE","count":9},
                            {"textbookId":"tb_en_2","textbookName":"人教版二年级下","unitId":2,"lessonId":2,"courseName":"UNIT TWO","count":5},
                            {"textbookId":"tb_en_2","textbookName":"人教版二年级下","unitId":3,"lessonId":3,"courseName":"UNIT THREE","count":2}
                          ]
                        }
                    """.trimIndent()
                    // Math has two rows, units 1 and 2, with counts 7 and 3. The row order is
                    // written here as is, and nothing in this file sorts it.
                    ShareUiErrNotebookCategory.Math -> """
                        {
                          "success": true,
                          "code": 200,
                          "msg": "ok",
                          "data": [
                            {"textbookId":"tb_math_1","textbookName":"人教版二年级上","unitId":1,"lessonId":1,"courseName":"第一单元 口算","count":7},
                            {"textbookId":"tb_math_1","textbookName":"人教版二年级上","unitId":2,"lessonId":2,"courseName":"第二单元 应用题","count":3}
                          ]
                        }
                    """.trimIndent()
                }
                // DailyMistakes bodies come in two shapes. The Chinese and English ones start
                // directly at pageResult, while the Math one sits inside the success, code, msg,
                // data envelope and adds page, hasNext and count next to items. A group holds its
                // mistakes either directly in a mistakes array or nested under subGroups. Chinese
                // and English each use both forms, and Math uses only subGroups.
                ShareUiHighRateErrAndWeakRequestType.DailyMistakes -> when (category) {
                    // Group and subgroup mistakeCount values are written out literally and are not
                    // derived from the nested lists. CN_BASIC_GROUP says 4 while its subgroups say
                    // 2 and 5. Fields vary by group: ocrChar appears only on the dictation entry,
                    // pType only on the poetry entries, and subType only on the basic subgroups.
                    // In the radical subgroup, the single non-empty element of answers and
                    // kidAnswer sits at index 0 through 4 across the five entries, each one padded
                    // by one more leading element.
                    ShareUiErrNotebookCategory.Chinese -> """
                        {
                          "pageResult": {
                            "items": [
                              {
                                "groupCode": "CN_DICTATION_GROUP",
                                "groupName": "字词",
                                "mistakeCount": 2,
                                "mistakes": [
                                  {
                                    "problemContent": "春眠",
                                    "displayText": "chun mian",
                                    "mistakeCount": 18,
                                    "kidAnswer": ["https://example.com/chun.webp", "https://example.com/mian.webp"],
                                    "ocrChar": "春,眼"
                                  }
                                ]
                              },
                              {
                                "groupCode": "CN_PINYIN_GROUP",
                                "groupName": "拼音",
                                "mistakeCount": 2,
                                "subGroups": [
                                  {
                                    "subTypeName": "多音字",
                                    "mistakeCount": 2,
                                    "mistakes": [
                                      {
                                        "problemContent": "觉",
                                        "mistakeCount": 9,
                                        "displayText": "jue2",
                                        "kidAnswer": ["jiao4"]
                                      },
                                      {
                                        "problemContent": "晓",
                                        "mistakeCount": 12,
                                        "displayText": "xiao3",
                                        "kidAnswer": ["xiao4"]
                                      }
                                    ]
                                  }
                                ]
                              },
                              {
                                "groupCode": "CN_POETRY_GROUP",
                                "groupName": "古诗",
                                "mistakeCount": 2,
                                "mistakes": [
                                  {
                                    "problemContent": "春眠不觉晓",
                                    "mistakeCount": 15,
                                    "pType": 122
                                  },
                                  {
                                    "problemContent": "孟浩然",
                                    "mistakeCount": 7,
                                    "pType": 121
                                  }
                                ]
                              },
                              {
                                "groupCode": "CN_BASIC_GROUP",
                                "groupName": "基础知识",
                                "mistakeCount": 4,
                                "subGroups": [
                                  {
                                    "subType": "CN_STROKE",
                                    "subTypeName": "笔顺",
                                    "mistakeCount": 2,
                                    "mistakes": [
                                      {"problemContent": "春", "mistakeCount": 21},
                                      {"problemContent": "晓", "mistakeCount": 13}
                                    ]
                                  },
                                  {
                                    "subType": "CN_RADICAL",
                                    "subTypeName": "偏旁部首",
                                    "mistakeCount": 5,
                                    "mistakes": [
                                      {"problemContent": "眠", "displayText": "目字旁", "answers": ["https://example.com/right-mian.webp"], "kidAnswer": ["https://example.com/wrong-mian.webp"], "mistakeCount": 11},
                                      {"problemContent": "闻", "displayText": "门字框", "answers": ["", "https://example.com/right-wen.webp"], "kidAnswer": ["", "https://example.com/wrong-wen.webp"], "mistakeCount": 8},
                                      {"problemContent": "江", "displayText": "三点水", "answers": ["", "", "https://example.com/right-jiang.webp"], "kidAnswer": ["", "", "https://example.com/wrong-jiang.webp"], "mistakeCount": 6},
                                      {"problemContent": "打", "displayText": "提手旁", "answers": ["", "", "", "https://example.com/right-da.webp"], "kidAnswer": ["", "", "", "https://example.com/wrong-da.webp"], "mistakeCount": 5},
                                      {"problemContent": "晒", "displayText": "日字旁", "answers": ["", "", "", "", "https://example.com/right-shai.webp"], "kidAnswer": ["", "", "", "", "https://example.com/wrong-shai.webp"], "mistakeCount": 4}
                                    ]
                                  }
                                ]
                              }
                            ]
                          }
                        }
                    """.trimIndent()
                    // English entries mix two layouts. Grammar mistakes use content with one
                    // |____| marker, single-element answers and kidAnswer arrays, and no
                    // mistakeCount. Dictation and word-meaning mistakes use problemContent,
                    // displayText, mistakeCount, appearCount and an isConsecutiveError flag of 0
                    // or 1. For the dictation item on, 109 of 396 appearances are mistakes, about
                    // 0.28, while for in it is 310 of 383, about 0.81.
                    ShareUiErrNotebookCategory.English -> """
                        {
                          "pageResult": {
                            "items": [
                              {
                                "groupCode": "EN_GRAMMAR_GROUP",
                                "groupName": "英语语法",
                                "mistakeCount": 3,
                                "subGroups": [
                                  {
                                    "subTypeName": "冠词搭配",
                                    "mistakeCount": 1,
                                    "mistakes": [
                                      {
                                        "content": "It is |____| apple.",
                                        "answers": ["an"],
                                        "kidAnswer": ["a"],
                                        "problemTag": "二年级上 UNIT ONE"
                                      }
                                    ]
                                  },
                                  {
                                    "subTypeName": "名词所有格",
                                    "mistakeCount": 2,
                                    "mistakes": [
                                      {
                                        "content": "This is Tom|____| ruler.",
                                        "answers": ["'s"],
                                        "kidAnswer": ["s"],
                                        "problemTag": "二年级上 UNIT ONE"
                                      },
                                      {
                                        "content": "Those are the girls|____| books.",
                                        "answers": ["'"],
                                        "kidAnswer": ["'s"],
                                        "problemTag": "二年级上 UNIT ONE"
                                      }
                                    ]
                                  }
                                ]
                              },
                              {
                                "groupCode": "EN_DICTATION_GROUP",
                                "groupName": "英语单词听写",
                                "mistakeCount": 2,
                                "mistakes": [
                                  {
                                    "problemContent": "on",
                                    "displayText": "在......的时候；在......之上",
                                    "problemTag": "二年级上 UNIT ONE",
                                    "mistakeCount": 109,
                                    "appearCount": 396,
                                    "isConsecutiveError": 1
                                  },
                                  {
                                    "problemContent": "in",
                                    "displayText": "在......之中；在......里面",
                                    "problemTag": "二年级上 UNIT ONE",
                                    "mistakeCount": 310,
                                    "appearCount": 383,
                                    "isConsecutiveError": 0
                                  }
                                ]
                              },
                              {
                                "groupCode": "EN_WORD_GROUP",
                                "groupName": "词义理解",
                                "mistakeCount": 2,
                                "mistakes": [
                                  {
                                    "problemContent": "library",
                                    "displayText": "图书馆",
                                    "problemTag": "二年级上 UNIT TWO",
                                    "mistakeCount": 45,
                                    "appearCount": 180,
                                    "isConsecutiveError": 1
                                  },
                                  {
                                    "problemContent": "garden",
                                    "displayText": "花园",
                                    "problemTag": "二年级上 UNIT TWO",
                                    "mistakeCount": 31,
                                    "appearCount": 165,
                                    "isConsecutiveError": 0
                                  }
                                ]
                              }
                            ]
                          }
                        }
                    """.trimIndent()
                    // The only paginated body: page 1 with hasNext false marks a single page, and
                    // count 2 equals the two groups in items. groupCode repeats groupId as a
                    // string, 21 and 32. Each mistake records answers and kidAnswer as one-element
                    // arrays next to mistakeCount and appearCount; for example, the first one has
                    // both counts at 2.
                    ShareUiErrNotebookCategory.Math -> """
                        {
                          "success": true,
                          "code": 200,
                          "msg": "ok",
                          "data": {
                            "pageResult": {
                              "page": 1,
                              "hasNext": false,
                              "items": [
                                {
                                  "groupId": 21,
                                  "groupCode": "21",
                                  "groupName": "口算",
                                  "mistakeCount": 7,
                                  "subGroups": [
                                    {
                                      "subType": "56_1",
                                      "subTypeName": "2~5的乘加、乘减",
                                      "mistakeCount": 2,
                                      "mistakes": [
                                        {
                                          "summaryDate": "2026-07-20",
                                          "problemContent": "2 X 4 - 8 = |____|",
                                          "mistakeCount": 2,
                                          "appearCount": 2,
                                          "answers": ["0"],
                                          "kidAnswer": ["2"]
                                        },
                                        {
                                          "summaryDate": "2026-07-20",
                                          "problemContent": "5 × 5 + 1 = |____|",
                                          "mistakeCount": 2,
                                          "appearCount": 2,
                                          "answers": ["26"],
                                          "kidAnswer": ["25"]
                                        }
                                      ]
                                    },
                                    {
                                      "subType": "58_1",
                                      "subTypeName": "6的乘加、乘减",
                                      "mistakeCount": 2,
                                      "mistakes": [
                                        {
                                          "summaryDate": "2026-07-20",
                                          "problemContent": "6 X 6 + 7 = |____|",
                                          "mistakeCount": 2,
                                          "appearCount": 3,
                                          "answers": ["43"],
                                          "kidAnswer": ["3"]
                                        },
                                        {
                                          "summaryDate": "2026-07-20",
                                          "problemContent": "5 × 6 + 3 = |____|",
                                          "mistakeCount": 2,
                                          "appearCount": 3,
                                          "answers": ["33"],
                                          "kidAnswer": ["63"]
                                        }
                                      ]
                                    }
                                  ]
                                },
                                {
                                  "groupId": 32,
                                  "groupCode": "32",
                                  "groupName": "应用题",
                                  "mistakeCount": 3,
                                  "subGroups": [
                                    {
                                      "subType": "word_1",
                                      "subTypeName": "和差问题",
                                      "mistakeCount": 2,
                                      "mistakes": [
                                        {
                                          "summaryDate": "2026-07-20",
                                          "problemContent": "一共有 48 颗糖，分给两个小朋友后还剩 9 颗，已经分掉了 |____| 颗。",
                                          "mistakeCount": 2,
                                          "appearCount": 4,
                                          "answers": ["39"],
                                          "kidAnswer": ["57"]
                                        }
                                      ]
                                    },
                                    {
                                      "subType": "word_2",
                                      "subTypeName": "倍数关系",
                                      "mistakeCount": 1,
                                      "mistakes": [
                                        {
                                          "summaryDate": "2026-07-20",
                                          "problemContent": "红花有 12 朵，黄花是红花的 3 倍，黄花有 |____| 朵。",
                                          "mistakeCount": 1,
                                          "appearCount": 2,
                                          "answers": ["36"],
                                          "kidAnswer": ["15"]
                                        }
                                      ]
                                    }
                                  ]
                                }
                              ],
                              "count": 2
                            }
                          }
                        }
                    """.trimIndent()
                }
                // MasteryWeakList is the one request type whose bodies are built outside this
                // when; the category still selects the body inside
                // mockPreviewWeakDailyMistakesJson.
                ShareUiHighRateErrAndWeakRequestType.MasteryWeakList -> mockPreviewWeakDailyMistakesJson(category)
                // CalendarDates is answered with an empty JSON array for every category and is
                // still reported as a success, so only the no-dates case is reached.
                ShareUiHighRateErrAndWeakRequestType.CalendarDates -> "[]"
                // One body serves all categories. Each mistakeRate equals mistakeCount divided by
                // appearCount, rounded to two decimals: 7/89 is about 0.079, giving 0.08, and 3/18
                // is about 0.167, giving 0.17. Items are listed by mistakeCount from 7 down to 2,
                // and conditionTotal is 12 while itemList holds five entries.
                ShareUiHighRateErrAndWeakRequestType.TopKnowledgePoints -> """
                    {
                      "success": true,
                      "code": 200,
                      "msg": "ok",
                      "data": {
                        "conditionTotal": 12,
                        "itemList": [
                          {
                            "feature": "十几加几与相应的减法",
                            "mistakeCount": 7,
                            "appearCount": 89,
                            "mistakeRate": 0.08,
                            "displayText": "十几加几与相应的减法"
                          },
                          {
                            "feature": "连加、连减、加减混合",
                            "mistakeCount": 5,
                            "appearCount": 32,
                            "mistakeRate": 0.16,
                            "displayText": "连加、连减、加减混合"
                          },
                          {
                            "feature": "2~5的乘加、乘减",
                            "mistakeCount": 4,
                            "appearCount": 25,
                            "mistakeRate": 0.16,
                            "displayText": "2~5的乘加、乘减"
                          },
                          {
                            "feature": "长度单位换算",
                            "mistakeCount": 3,
                            "appearCount": 18,
                            "mistakeRate": 0.17,
                            "displayText": "长度单位换算"
                          },
                          {
                            "feature": "倍数关系应用",
                            "mistakeCount": 2,
                            "appearCount": 10,
                            "mistakeRate": 0.2,
                            "displayText": "倍数关系应用"
                          }
                        ]
                      }
                    }
                """.trimIndent()
            }
            // Every answer is submitted with success true and echoes the request's own type and
            // requestId, so the success = false path of submitRequestResult is never reached from
            // these previews.
            controller.submitRequestResult(
                type = request.type,
                requestId = request.requestId,
                jsonString = payloadJson,
                success = true
            )
        }
    }
    // The view is given only the controller, the same instance whose onRequest feeds the queue
    // above. The effect is written before the view, but composition runs first and the effect
    // launches only once that composition is applied.
    HighRateErrAndWeaksView(controller = controller)
}

/**
 * Returns the MasteryWeakList body for a category. Each body uses the success, code, msg, data
 * envelope, with data holding totalCount and a groups list whose entries have groupName, groupCode
 * and items.
 */
private fun mockPreviewWeakDailyMistakesJson(category: ShareUiErrNotebookCategory): String {
    // An exhaustive when over the three categories, written in the order Chinese, Math, English. A
    // new category must be handled here and in each category switch in the effect above, or
    // compilation fails.
    return when (category) {
        // totalCount equals the number of items across all groups: four groups of two give 8 here,
        // two plus one give 3 for Math, and one plus one plus two give 4 for English. Items carry
        // content plus an optional description, and the groupCode values match those of the
        // Chinese DailyMistakes groups.
        ShareUiErrNotebookCategory.Chinese -> """
            {
              "success": true,
              "code": 200,
              "msg": "ok",
              "data": {
                "totalCount": 8,
                "groups": [
                  {
                    "groupName": "字词听写",
                    "groupCode": "CN_DICTATION_GROUP",
                    "items": [
                      {"content": "东"},
                      {"content": "了"}
                    ]
                  },
                  {
                    "groupName": "部首笔顺",
                    "groupCode": "CN_BASIC_GROUP",
                    "items": [
                      {"content": "上", "description": "部首"},
                      {"content": "房", "description": "笔顺"}
                    ]
                  },
                  {
                    "groupName": "古诗词",
                    "groupCode": "CN_POETRY_GROUP",
                    "items": [
                      {"content": "《咏鹅》唐·骆宾王"},
                      {"content": "《江南》汉乐府"}
                    ]
                  },
                  {
                    "groupName": "拼音",
                    "groupCode": "CN_PINYIN_GROUP",
                    "items": [
                      {"content": "b/d/p/q形近混淆"},
                      {"content": "f/h混淆"}
                    ]
                  }
                ]
              }
            }
        """.trimIndent()
        // Both Math groups share the groupCode MATH_WEAK_GROUP and differ only by groupName. Their
        // items add a sampleQuestion field that the Chinese and English bodies do not use.
        ShareUiErrNotebookCategory.Math -> """
            {
              "success": true,
              "code": 200,
              "msg": "ok",
              "data": {
                "totalCount": 3,
                "groups": [
                  {
                    "groupName": "口算",
                    "groupCode": "MATH_WEAK_GROUP",
                    "items": [
                      {"content": "5以内的数比大小", "sampleQuestion": "1 < 2"},
                      {"content": "10以内加减法", "sampleQuestion": "3 + 4 = 7"}
                    ]
                  },
                  {
                    "groupName": "应用题",
                    "groupCode": "MATH_WEAK_GROUP",
                    "items": [
                      {"content": "倍数关系", "sampleQuestion": "黄花是红花的3倍"}
                    ]
                  }
                ]
              }
            }
        """.trimIndent()
        // The English groups reuse the groupCode values of the English DailyMistakes groups
        // (EN_WORD_GROUP, EN_DICTATION_GROUP and EN_GRAMMAR_GROUP), but only the word group keeps
        // the same groupName text.
        ShareUiErrNotebookCategory.English -> """
            {
              "success": true,
              "code": 200,
              "msg": "ok",
              "data": {
                "totalCount": 4,
                "groups": [
                  {
                    "groupName": "词义理解",
                    "groupCode": "EN_WORD_GROUP",
                    "items": [
                      {"content": "apple", "description": "苹果"}
                    ]
                  },
                  {
                    "groupName": "单词听写",
                    "groupCode": "EN_DICTATION_GROUP",
                    "items": [
                      {"content": "banana", "description": "香蕉"}
                    ]
                  },
                  {
                    "groupName": "语法运用",
                    "groupCode": "EN_GRAMMAR_GROUP",
                    "items": [
                      {"content": "冠词搭配"},
                      {"content": "名词复数"}
                    ]
                  }
                ]
              }
            }
        """.trimIndent()
    }
}
