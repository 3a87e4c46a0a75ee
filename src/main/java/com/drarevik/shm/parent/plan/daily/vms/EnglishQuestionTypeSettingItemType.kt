package com.drarevik.shm.parent.plan.daily.vms

/**
 * The rows of the English question type settings list: the new-word row, the start and end of each
 * group (spelling, translation, usage) and the question type rows between them.
 */
enum class EnglishQuestionTypeSettingItemType {
    NewWord, SpellStart, SpellEnd, TranslateStart, TranslateEnd, UseStart, UseEnd, ItemData
}
