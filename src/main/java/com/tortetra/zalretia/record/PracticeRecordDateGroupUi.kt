/*
 * Display date group pairing a non-null label with its non-null UI record list.
 */
package com.tortetra.zalretia.record

data class PracticeRecordDateGroupUi(
    val dateLabel: String,
    val records: List<PracticeRecordItemUi>
)
