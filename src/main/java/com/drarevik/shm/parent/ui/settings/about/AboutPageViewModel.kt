package com.drarevik.shm.parent.ui.settings.about

import Res.R
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil

class AboutPageViewModel : ViewModel() {
    val copyRight = mutableStateOf(
        SharedPrefUtils.getString(
            "copyRightStr",
            getString2(R.string.Bb)
        ) ?: getString2(R.string.Bb)
    )
    init {
        getCopyRightStr()
    }

    fun getCopyRightStr() {
        val path ="api/app/v1/about/copyright"
        val params = mapOf<String,Any>()
        val call = RetrofitUtil.apiService.post(
            path,
            params
        )
        // Registered in callMap under its path; the callback removes the entry on success or
        // failure.
        RetrofitUtil.callMap[path] = call
        call.enqueue(
            CopyRightCallback(path,true,false,this)
        )
    }
}
