/*
 * Holds one kid's medal-screen Compose state and requests it on construction; getMyMedals posts
 * kidId to the badge path, stores the call in RetrofitUtil.callMap, and MyMedalsCallback fills
 * medals or sets error.
 */
package com.tortetra.biz.user.ui.medal.vm

import android.content.res.Resources
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.biz.user.model.MedalBean
import com.tortetra.network.util.RetrofitUtil

class MedalViewmodel(val resources: Resources, val kidId: String) :
    ViewModel() {

    val medals = mutableStateListOf<MedalBean>()
    val error = mutableStateOf(false)
    val loading = mutableStateOf(false)
    val selectedMedal = mutableStateOf<MedalBean?>(null)

    init {
        getMyMedals()
    }

    fun getMyMedals() {
        // Reset first so a retry clears the previous failure until the new reply arrives.
        error.value = false
        val map = mapOf("kidId" to kidId)
        val call = RetrofitUtil.apiService.post("api/app/v1/badge/my", map)
        RetrofitUtil.callMap["api/app/v1/badge/my"] = call
        call.enqueue(MyMedalsCallback("api/app/v1/badge/my", true, false, this))
    }

}
