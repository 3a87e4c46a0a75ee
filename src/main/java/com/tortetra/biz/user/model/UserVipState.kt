/*
 * Keeps VIP info per kid in Compose state and exposes the current kid's status as derived state.
 * Because vipStatus reads both the map and currentKidId through getVipInfo, it recomputes when
 * updateVipInfo replaces the map or the selected kid changes.
 */
package com.tortetra.biz.user.model

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf

import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.KidVipInfo
import com.tortetra.common.projectbase.model.VIPStatus

// VIP state manager
class UserVipState(private val currentKidId: State<String>) {
    private val vipInfoMap = mutableStateOf<Map<String, KidVipInfo>>(emptyMap())
    private val defaultVipInfo = KidVipInfo()

    val vipStatus: State<VIPStatus> = derivedStateOf {
        getVipInfo().status
    }

    // A blank kid id means the currently selected kid
    fun getVipInfo(kidId: String = ""): KidVipInfo {
        val key = if (kidId.isBlank()) currentKidId.value else kidId
        // Unknown kids, or an empty map, fall back to one shared default instance.
        return vipInfoMap.value[key] ?: defaultVipInfo
    }

    fun updateVipInfo(children: List<ChildInfo>?) {
        // A null list clears the map, blank ids are dropped, and for duplicate ids the last child
        // wins.
        vipInfoMap.value = children.orEmpty().filter { it.kidId.isNotBlank() }.associate {
            it.kidId to KidVipInfo(
                status = if (it.vipState == "active") VIPStatus.VIP else VIPStatus.NONE,
                endDate = it.vipEndDate.orEmpty(),
                type = it.vipType,
            )
        }
    }
}
