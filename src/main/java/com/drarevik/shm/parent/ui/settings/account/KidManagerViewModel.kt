/*
 * Keeps a parent's child list as Compose state, starting from the user provider's cached user
 * info. On creation it asks the provider whether the children changed and, if so, refetches user
 * info and rebuilds the list. A successful delete of selectedKid and a removeKid call end in that
 * same reload.
 */
package com.drarevik.shm.parent.ui.settings.account

import Res.R
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.UserInfo
import com.tortetra.common.util.getString
import kotlinx.coroutines.launch

class KidManagerViewModel : ViewModel() {
    private val userInfoState = mutableStateOf(Interfaces.userProvider.getUserInfo())
    var userInfo: UserInfo?
        get() = userInfoState.value
        set(value) {
            userInfoState.value = value
        }

    /**
     * This works because userInfoState is declared above it, and Kotlin runs property initializers
     * in declaration order.
     */
    val kidList = mutableStateListOf<ChildInfo>().apply{
        addAll(userInfo?.children?: emptyList())
    }
    val loading = mutableStateOf(false)
    val refreshing = mutableStateOf(false)
    fun reloadKids() {
        userInfo = Interfaces.userProvider.getUserInfo(isUpdate = true)
        kidList.clear()
        // A null user or a null children list leaves kidList empty.
        kidList.addAll(userInfo?.children ?: emptyList())
    }

    init {
        getKidList()
    }

    fun getKidList() {
        viewModelScope.launch {
            val result = Interfaces.userProvider.hasKidsChanged()
            if (result) reloadKids()
        }
    }

    var selectedKid: ChildInfo? = null

    fun deleteKid() {
        // Does nothing while selectedKid is null; a failed delete shows a short message and leaves
        // the list as it is.
        selectedKid?.apply {
            viewModelScope.launch {
                val result = Interfaces.userProvider.deleteChild(this@apply)
                if (result) {
                    reloadKids()
                } else {
                    showShortAppText(getString(R.string.fe))
                }
            }
        }
    }

    fun removeKid(kidId: String){
        // An unknown kidId does nothing; otherwise the first match goes to setDefaultChild before
        // the reload.
        kidList.find { kidId==it.kidId }?.let{
            Interfaces.userProvider.setDefaultChild(it)
            reloadKids()
        }
    }
}
