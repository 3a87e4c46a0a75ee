package com.tortetra.zalretia.highrateerrandweak

// Display item for a main section and its sub-sections
data class HighRateMathMainSectionDisplayItem(val groupTitle: String, val subSections: List<HighRateMathSubSectionDisplayItem>)
