/*
 * Keeps the child's stored province and city codes beside an editable AreaSelectionState and
 * compares the two to decide whether saving is allowed. updateSelection seeds both sides at once,
 * so right afterwards isChanged is false. buildRequestParams returns null unless canSave holds.
 */
package com.drarevik.shm.parent.ui.settings.kideidt

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.tortetra.base.views.common.AreaSelectionState

class KidCityEditState {
    val areaSelection: AreaSelectionState = AreaSelectionState()
    /**
     * These codes are Compose state, so any UI reading canSave recomposes when the baseline
     * changes.
     */
    private var provinceCodeState: MutableState<String?> = mutableStateOf(null)
    val provinceCode: String? get() = provinceCodeState.value
    private var cityCodeState: MutableState<String?> = mutableStateOf(null)
    val cityCode: String? get() = cityCodeState.value

    /**
     * Saving needs both a complete selection and a change from the stored codes. For example, if
     * the stored codes are P and C, reselecting P and C gives false.
     */
    val canSave: Boolean get() = areaSelection.isSelectionComplete && isChanged
    val isChanged: Boolean
        get() = areaSelection.selectedProvinceCode != provinceCode || areaSelection.selectedCityCode != cityCode

    fun buildRequestParams(
        kidId: String,
        nickname: String,
        sex: Int,
        grade: Int
    ): Map<String, Any>? {
        // A null result means saving isn't allowed, so callers must check for it; the !! below
        // rely on canSave having confirmed a complete selection.
        if (!canSave) return null
        return mapOf(
            "kidId" to kidId,
            "nickname" to nickname,
            "sex" to sex,
            "grade" to grade,
            "provinceCode" to areaSelection.selectedProvince!!.code,
            "cityCode" to areaSelection.selectedCity!!.code
        )
    }


    fun updateSelection(provinceCode: String?, cityCode: String?) {
        areaSelection.setSelectedCodes(provinceCode, cityCode)
        // The baseline is read back from the selection rather than taken from the arguments, so it
        // matches whatever setSelectedCodes actually kept.
        setProvinceCode(areaSelection.selectedProvinceCode)
        setCityCode(areaSelection.selectedCityCode)
    }

    fun setProvinceCode(code: String?) {
        provinceCodeState.value = code
    }

    fun setCityCode(code: String?) {
        cityCodeState.value = code
    }

}
