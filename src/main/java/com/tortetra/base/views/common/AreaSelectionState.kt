/*
 * Holds Compose-observable state for a two-level province and city picker: the area list, the
 * chosen province and city codes, and two panel-open flags. Derived properties resolve the stored
 * codes against the current list on every read, so a code with no matching area reads as null.
 * Choosing a different province clears the city, and a city can only be chosen from the selected
 * province's children.
 */
package com.tortetra.base.views.common

import androidx.compose.runtime.mutableStateOf
import com.tortetra.base.model.AreaBean

class AreaSelectionState {
    private val areas = mutableStateOf<List<AreaBean>>(emptyList())
    private val provinceCode = mutableStateOf<String?>(null)
    private val cityCode = mutableStateOf<String?>(null)
    private val provincePanelOpen = mutableStateOf(false)
    private val cityPanelOpen = mutableStateOf(false)

    val selectedProvinceCode: String?
        get() = provinceCode.value

    val selectedCityCode: String?
        get() = cityCode.value

    val isProvincePanelOpen: Boolean
        get() = provincePanelOpen.value

    val isCityPanelOpen: Boolean
        get() = cityPanelOpen.value

    val themeAreas: List<AreaBean>
        get() = areas.value

    val selectedProvince: AreaBean?
        get() = themeAreas.firstOrNull { it.code == selectedProvinceCode }

    /**
     * Searches only the selected province's children, so a city code belonging to another province
     * resolves to null.
     */
    val selectedCity: AreaBean?
        get() = visibleCities.firstOrNull { it.code == selectedCityCode }

    val visibleCities: List<AreaBean>
        get() = selectedProvince?.children.orEmpty()

    val hasAreas: Boolean
        get() = themeAreas.isNotEmpty()

    val isSelectionComplete: Boolean
        get() = selectedProvince != null && selectedCity != null

    fun setAreas(value: List<AreaBean>) {
        areas.value = value
    }

    // Keeps only the areas that have at least one child.
    fun setLeafAreas(value: List<AreaBean>?) {
        setAreas(value.orEmpty().filter { !it.children.isNullOrEmpty() })
    }

    /**
     * Blank strings become null, and codes are stored without checking them against the list, so
     * they resolve only once matching areas are set.
     */
    fun setSelectedCodes(province: String?, city: String?) {
        provinceCode.value = province?.takeIf { it.isNotBlank() }
        cityCode.value = city?.takeIf { it.isNotBlank() }
    }

    fun selectProvince(code: String) {
        val province = themeAreas.firstOrNull { it.code == code } ?: return
        // Choosing the already selected province returns here, so the chosen city is kept.
        if (selectedProvinceCode == province.code) return
        provinceCode.value = province.code
        cityCode.value = null
    }

    fun selectCity(code: String) {
        // An unknown code clears the city instead of keeping the previous one.
        cityCode.value = visibleCities.firstOrNull { it.code == code }?.code
    }

    fun openProvincePanel() {
        provincePanelOpen.value = true
        cityPanelOpen.value = false
    }

    fun collapseProvincePanel() {
        provincePanelOpen.value = false
        // When no areas are loaded, collapsing opens the city panel; otherwise both panels end up
        // closed.
        cityPanelOpen.value = !hasAreas
    }
}
