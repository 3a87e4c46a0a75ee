/*
 * Receives the Retrofit reply to a request that saves English question-type settings. It turns
 * every outcome into a NetWorkResponse and ends each one with the same completion step on
 * EnglishQuestionTypeSettingVM. onResponse sorts the reply by HTTP status, empty body, parse
 * exception and the server's code field, and onFailure covers calls that never produced a
 * response. Both first drop the url from RetrofitUtil's call map. Each path then clears the view
 * model's saving flag and, when isSuccess() holds, either navigates back or copies the current
 * switches and selected items into the view model's initial* fields, and finally shows one of two
 * short texts. Along the way some branches also touch the shared user provider's session and
 * stored medals.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback bound to one request and one view model. url is the key removed from the call map and
 * is also compared against the sign-in path. clearUser decides whether codes 1001, 103 and 105
 * clear the user session. returnRawData asks for the "data" member as text as well.
 * finishOnSuccess picks navigation over updating the view model's initial* fields when a reply
 * counts as success.
 */
class SaveSettingsCallback(
    private val url: String,
    private val clearUser: Boolean,
    private val returnRawData: Boolean,
    private val viewModel: EnglishQuestionTypeSettingVM,
    private val finishOnSuccess: Boolean,
) : Callback<ResponseBody> {

    /**
     * Chooses a branch in this order: non-2xx status, empty body, then the server's code, which is
     * 1001, 103/105, 2007 or anything else. Any exception after the body is opened falls to the
     * catch. Every branch ends in the same block, which is driven only by the built
     * NetWorkResponse's isSuccess().
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Runs before any branching, so the url leaves the call map on every outcome, even when
        // parsing later throws; if callMap() returns null the safe call skips the removal.
        RetrofitUtil.callMap()?.remove(url)
        // Retrofit's isSuccessful is true for HTTP status codes 200 through 299; anything else
        // goes to the last branch of this method.
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A 2xx reply with no body is treated as a failure and carries code -1000 and the
            // R.string.a text, the same values onFailure uses.
            if (responseBody == null) {
                val errorCode = "-1000"
                val errorMsg = getString2(R.string.a)
                val netWorkResponse = NetWorkResponse(
                    errorCode,
                    errorMsg,
                    null, null, null, null,
                    netWorkStatus = NetWorkStatus.Failure
                )
                // The flag is cleared before navigation or the toast, so it is reset whichever way
                // isSuccess() turns out.
                viewModel.saving.value = false
                // From here the completion step is identical in every branch; only the
                // NetWorkResponse built just above decides which side runs.
                if (netWorkResponse.isSuccess()) {
                    // With finishOnSuccess the screen is left at once and the initial* fields are
                    // not updated.
                    if (finishOnSuccess) {
                        ZNavigator.navigateBack()
                    } else {
                        // Copies the current auto switch values into the initial* fields, so those
                        // fields match what the screen now shows.
                        viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                        viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                        viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                        // Clearing before addAll keeps each list equal to the current selection;
                        // without it, repeated saves would pile up entries from earlier calls.
                        viewModel.initialSpellingTypes.clear()
                        viewModel.initialRecognitionTypes.clear()
                        viewModel.initialGrammarTypes.clear()
                        // Example: items with Spelling group and ids 3, 7 and 9, where only 3 and
                        // 7 have selectedState true, leave initialSpellingTypes as [3, 7]; items
                        // of other groups are skipped.
                        viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                            it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                        }.map { it.idValue })
                        viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                            it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                        }.map { it.idValue })
                        // The grammar list collects codeText rather than idValue, so its entries
                        // are a different field from those of the spelling and recognition lists.
                        viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                            it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                        }.map { it.codeText })
                    }
                    // The Tg text follows either navigation or the field update; the ub text below
                    // is shown when isSuccess() is false.
                    showShortAppText(getString2(Res.R.string.Tg))
                } else {
                    showShortAppText(getString2(Res.R.string.ub))
                }
            } else {
                // Declared outside the try so the catch can read them; they are filled only in the
                // branch where the reply has data, so a later exception keeps the server's code
                // and message.
                var errorMsg = ""
                var errorCode = ""
                try {
                    // OkHttp lets a response body be read only once, so the text is kept in json
                    // and is parsed again below instead of read twice.
                    val json = responseBody.string()
                    val gson = Gson()
                    // Parsing into the raw class leaves Gson to choose the runtime types of the
                    // generic fields, so data and extra.data hold Gson's default maps, lists and
                    // primitives, not typed beans.
                    val beanResponse = gson.fromJson(
                        json, NetWorkResponse::class.java
                    ) as NetWorkResponse<Any>
                    // Stored before the code is examined, so the server date is updated for every
                    // reply that parses, whichever branch it takes.
                    ServerDateStore.setServerDate(beanResponse.serverDate)
                    Logger.error("-----", "---tag:::${url}---code::::${beanResponse.code}")
                    // Code 1001 clears the session first, and only when clearUser is set, then
                    // reports a Failure that keeps the server's message and date.
                    if (beanResponse.code == "1001") {
                        if (clearUser) {
                            Interfaces.userProvider.clearUserSession()
                        }
                        val netWorkResponse = NetWorkResponse(
                            beanResponse.code,
                            beanResponse.msg ?: "",
                            null, null, null, null,
                            serverDate = beanResponse.serverDate,
                            netWorkStatus = NetWorkStatus.Failure
                        )
                        // Same completion step as the other branches, driven by the Failure
                        // response built just above.
                        viewModel.saving.value = false
                        if (netWorkResponse.isSuccess()) {
                            if (finishOnSuccess) {
                                ZNavigator.navigateBack()
                            } else {
                                viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                                viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                                viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                                viewModel.initialSpellingTypes.clear()
                                viewModel.initialRecognitionTypes.clear()
                                viewModel.initialGrammarTypes.clear()
                                viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                                }.map { it.idValue })
                                viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                                }.map { it.idValue })
                                viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                                }.map { it.codeText })
                            }
                            showShortAppText(getString2(Res.R.string.Tg))
                        } else {
                            showShortAppText(getString2(Res.R.string.ub))
                        }
                    } else if ((beanResponse.code == "103" || beanResponse.code == "105") && url != "api/app/v1/user/signIn") {
                        val netWorkResponse = NetWorkResponse(
                            beanResponse.code,
                            beanResponse.msg ?: "",
                            null, null, null, null,
                            serverDate = beanResponse.serverDate,
                            netWorkStatus = NetWorkStatus.Failure
                        )
                        // Same completion step as the other branches.
                        viewModel.saving.value = false
                        if (netWorkResponse.isSuccess()) {
                            if (finishOnSuccess) {
                                ZNavigator.navigateBack()
                            } else {
                                viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                                viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                                viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                                viewModel.initialSpellingTypes.clear()
                                viewModel.initialRecognitionTypes.clear()
                                viewModel.initialGrammarTypes.clear()
                                viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                                }.map { it.idValue })
                                viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                                }.map { it.idValue })
                                viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                                }.map { it.codeText })
                            }
                            showShortAppText(getString2(Res.R.string.Tg))
                        } else {
                            showShortAppText(getString2(Res.R.string.ub))
                        }
                        // Here the session is cleared after the completion step, which is the
                        // reverse of the 1001 branch; this also depends on clearUser.
                        if (clearUser) {
                            Interfaces.userProvider.clearUserSession()
                        }
                    } else if (beanResponse.code == "2007") {
                        Interfaces.userProvider.onSessionExpired()
                        val netWorkResponse = NetWorkResponse(
                            "2007",
                            beanResponse.msg ?: "",
                            null, null, null, null,
                            serverDate = beanResponse.serverDate,
                            netWorkStatus = NetWorkStatus.Failure
                        )
                        // Same completion step as the other branches.
                        viewModel.saving.value = false
                        if (netWorkResponse.isSuccess()) {
                            if (finishOnSuccess) {
                                ZNavigator.navigateBack()
                            } else {
                                viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                                viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                                viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                                viewModel.initialSpellingTypes.clear()
                                viewModel.initialRecognitionTypes.clear()
                                viewModel.initialGrammarTypes.clear()
                                viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                                }.map { it.idValue })
                                viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                                }.map { it.idValue })
                                viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                    it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                                }.map { it.codeText })
                            }
                            showShortAppText(getString2(Res.R.string.Tg))
                        } else {
                            showShortAppText(getString2(Res.R.string.ub))
                        }
                    } else {
                        // Every code not matched above ends here. When extra.type is "badge" and
                        // its data is a non-empty collection, the stored medal list is replaced
                        // wholesale and saved. For example, two medals in the reply leave exactly
                        // those two. A null or empty list leaves the stored medals untouched.
                        if (beanResponse.extra?.type == "badge") {
                            if (!(beanResponse.extra?.data as Collection<MedalBean>?).isNullOrEmpty()) {
                                Interfaces.userProvider.medals.clear()
                                Interfaces.userProvider.medals.addAll(beanResponse.extra?.data!! as Collection<MedalBean>)
                                Interfaces.userProvider.saveMedals()
                            }
                        }
                        // Only a reply with a data member records its code and message for the
                        // catch, so a failure while converting the data is still reported with the
                        // server's own code.
                        if (beanResponse.data != null) {
                            errorMsg = beanResponse.msg ?: ""
                            errorCode = beanResponse.code ?: ""
                            // The data is serialized back to JSON and parsed as Any, which yields
                            // Gson's generic tree types. The !! throws if Gson returns null, and
                            // that exception lands in the catch below.
                            val type = object : TypeToken<Any>() {}.type
                            val data = gson.fromJson<Any>(gson.toJson(beanResponse.data), type)!!
                            if (returnRawData) {
                                // Keep the raw "data" field as text next to the parsed value
                                val dataJson = JsonParser.parseString(json).asJsonObject["data"]
                                // This local String hides the method's response parameter inside
                                // this block.
                                var response = ""
                                // Objects and arrays become compact JSON text. A primitive uses
                                // asString, so the string "abc" gives abc without quotes and the
                                // number 5 gives "5". A JSON null gives an empty string.
                                if (dataJson.isJsonObject) {
                                    response = Gson().toJson(dataJson.asJsonObject)
                                } else if (dataJson.isJsonArray) {
                                    response = Gson().toJson(dataJson.asJsonArray)
                                } else if (dataJson.isJsonPrimitive) {
                                    response = dataJson.asString
                                } else if (dataJson.isJsonNull) {
                                    response = ""
                                }
                                // Built as Success with the parsed data, and the raw text goes in
                                // the sixth positional slot. A missing code falls back to -1000
                                // and a missing message to an empty string.
                                val netWorkResponse = NetWorkResponse(
                                    beanResponse.code ?: "-1000",
                                    beanResponse.msg ?: "",
                                    data,
                                    null, null,
                                    response,
                                    serverDate = beanResponse.serverDate,
                                    netWorkStatus = NetWorkStatus.Success
                                )
                                // Same completion step as the other branches, now driven by a
                                // Success response.
                                viewModel.saving.value = false
                                if (netWorkResponse.isSuccess()) {
                                    if (finishOnSuccess) {
                                        ZNavigator.navigateBack()
                                    } else {
                                        viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                                        viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                                        viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                                        viewModel.initialSpellingTypes.clear()
                                        viewModel.initialRecognitionTypes.clear()
                                        viewModel.initialGrammarTypes.clear()
                                        viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                            it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                                        }.map { it.idValue })
                                        viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                            it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                                        }.map { it.idValue })
                                        viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                            it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                                        }.map { it.codeText })
                                    }
                                    showShortAppText(getString2(Res.R.string.Tg))
                                } else {
                                    showShortAppText(getString2(Res.R.string.ub))
                                }
                            } else {
                                // Same Success response as the raw-data path, but the sixth slot
                                // stays null because returnRawData is false.
                                val netWorkResponse = NetWorkResponse(
                                    beanResponse.code ?: "-1000",
                                    beanResponse.msg ?: "",
                                    data,
                                    null, null, null,
                                    serverDate = beanResponse.serverDate,
                                    netWorkStatus = NetWorkStatus.Success
                                )
                                // Same completion step as the other branches.
                                viewModel.saving.value = false
                                if (netWorkResponse.isSuccess()) {
                                    if (finishOnSuccess) {
                                        ZNavigator.navigateBack()
                                    } else {
                                        viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                                        viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                                        viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                                        viewModel.initialSpellingTypes.clear()
                                        viewModel.initialRecognitionTypes.clear()
                                        viewModel.initialGrammarTypes.clear()
                                        viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                            it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                                        }.map { it.idValue })
                                        viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                            it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                                        }.map { it.idValue })
                                        viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                            it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                                        }.map { it.codeText })
                                    }
                                    showShortAppText(getString2(Res.R.string.Tg))
                                } else {
                                    showShortAppText(getString2(Res.R.string.ub))
                                }
                            }
                        } else {
                            // A reply without data still counts as Success, with no payload and
                            // the same code and message fallbacks.
                            val netWorkResponse = NetWorkResponse(
                                beanResponse.code ?: "-1000",
                                beanResponse.msg ?: "",
                                null, null, null, null,
                                serverDate = beanResponse.serverDate,
                                netWorkStatus = NetWorkStatus.Success
                            )
                            // Same completion step as the other branches.
                            viewModel.saving.value = false
                            if (netWorkResponse.isSuccess()) {
                                if (finishOnSuccess) {
                                    ZNavigator.navigateBack()
                                } else {
                                    viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                                    viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                                    viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                                    viewModel.initialSpellingTypes.clear()
                                    viewModel.initialRecognitionTypes.clear()
                                    viewModel.initialGrammarTypes.clear()
                                    viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                        it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                                    }.map { it.idValue })
                                    viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                        it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                                    }.map { it.idValue })
                                    viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                        it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                                    }.map { it.codeText })
                                }
                                showShortAppText(getString2(Res.R.string.Tg))
                            } else {
                                showShortAppText(getString2(Res.R.string.ub))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures from reading the body, parsing the JSON, the casts, the !!
                    // and the raw re-parse, and logs the exception message under the RetrofitUtil
                    // tag.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Example: a parse error before the data check leaves errorCode empty, so it
                    // becomes -1001 with the R.string.a text. An exception after the data check
                    // keeps the server's code, for example 0, and its message.
                    if (errorCode.isEmpty()) errorCode = "-1001"
                    if (errorMsg.isEmpty()) errorMsg = getString2(R.string.a)
                    val netWorkResponse = NetWorkResponse(
                        errorCode, errorMsg,
                        null, null, null, null,
                        netWorkStatus = NetWorkStatus.Failure
                    )
                    // Same completion step as the other branches, with a Failure response.
                    viewModel.saving.value = false
                    if (netWorkResponse.isSuccess()) {
                        if (finishOnSuccess) {
                            ZNavigator.navigateBack()
                        } else {
                            viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                            viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                            viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                            viewModel.initialSpellingTypes.clear()
                            viewModel.initialRecognitionTypes.clear()
                            viewModel.initialGrammarTypes.clear()
                            viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                                it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                            }.map { it.idValue })
                            viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                                it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                            }.map { it.idValue })
                            viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                                it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                            }.map { it.codeText })
                        }
                        showShortAppText(getString2(Res.R.string.Tg))
                    } else {
                        showShortAppText(getString2(Res.R.string.ub))
                    }
                }
            }
        } else {
            // For a non-2xx status the HTTP code becomes the error code as text, for example 500
            // gives "500", and the message is the HTTP reason phrase or an empty string.
            val netWorkResponse = NetWorkResponse(
                response.code().toString(),
                response.message() ?: "",
                null, null, null, null,
                netWorkStatus = NetWorkStatus.Failure
            )
            // Same completion step as the other branches.
            viewModel.saving.value = false
            if (netWorkResponse.isSuccess()) {
                if (finishOnSuccess) {
                    ZNavigator.navigateBack()
                } else {
                    viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                    viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                    viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                    viewModel.initialSpellingTypes.clear()
                    viewModel.initialRecognitionTypes.clear()
                    viewModel.initialGrammarTypes.clear()
                    viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                        it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                    }.map { it.idValue })
                    viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                        it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                    }.map { it.idValue })
                    viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                        it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                    }.map { it.codeText })
                }
                showShortAppText(getString2(Res.R.string.Tg))
            } else {
                showShortAppText(getString2(Res.R.string.ub))
            }
        }
    }

    /**
     * Called when no HTTP response arrived. The throwable t is not inspected, so every such
     * failure reports code -1000 with the R.string.a text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes the url from the call map as onResponse does, so the entry is cleared whether or
        // not a response arrived.
        RetrofitUtil.callMap()?.remove(url)
        val netWorkResponse = NetWorkResponse(
            "-1000",
            getString2(R.string.a),
            null, null, null, null,
            netWorkStatus = NetWorkStatus.Failure
        )
        // Same completion step as in onResponse, with a Failure response that carries no server
        // date.
        viewModel.saving.value = false
        if (netWorkResponse.isSuccess()) {
            if (finishOnSuccess) {
                ZNavigator.navigateBack()
            } else {
                viewModel.initialSpellingAuto = viewModel.spellingAuto.value
                viewModel.initialRecognitionAuto = viewModel.recognitionAuto.value
                viewModel.initialGrammarAuto = viewModel.grammarAuto.value
                viewModel.initialSpellingTypes.clear()
                viewModel.initialRecognitionTypes.clear()
                viewModel.initialGrammarTypes.clear()
                viewModel.initialSpellingTypes.addAll(viewModel.items.filter {
                    it.groupValue == EnglishQuestionTypeGroup.Spelling && it.selectedState.value
                }.map { it.idValue })
                viewModel.initialRecognitionTypes.addAll(viewModel.items.filter {
                    it.groupValue == EnglishQuestionTypeGroup.Recognition && it.selectedState.value
                }.map { it.idValue })
                viewModel.initialGrammarTypes.addAll(viewModel.items.filter {
                    it.groupValue == EnglishQuestionTypeGroup.Grammar && it.selectedState.value
                }.map { it.codeText })
            }
            showShortAppText(getString2(Res.R.string.Tg))
        } else {
            showShortAppText(getString2(Res.R.string.ub))
        }
    }
}
