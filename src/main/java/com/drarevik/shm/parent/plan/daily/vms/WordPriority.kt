/*
 * Ranks a word by the first priority string it contains and where that string first appears in it.
 * It uses that rank to find where a new word goes in a list already sorted the same way.
 */
package com.drarevik.shm.parent.plan.daily.vms

fun findInsertIndex(priorityChars: List<String>, wordList: List<String>, newWord: String): Int {
    val newWordPriority = computePriority(newWord, priorityChars)
    // A new word that contains none of the priority strings is not placed.
    if (newWordPriority.priorityCharIndex == Int.MAX_VALUE) {
        return -1
    }

    wordList.forEachIndexed { index, existingWord ->
        val existingWordPriority = computePriority(existingWord, priorityChars)
        // The comparison is strict, so a new word lands after words of equal rank. Example: with
        // priorityChars [a, b] and list [ba], new word ab gets (0,0), which is less than (0,1), so
        // the result is 0.
        if (newWordPriority < existingWordPriority) {
            return index
        }
    }
    // No existing word ranks after the new word.
    return -1
}

fun computePriority(word: String, priorityChars: List<String>): WordPriority {
    for ((index, char) in priorityChars.withIndex()) {
        val position = word.indexOf(char)
        if (position != -1) {

            return WordPriority(priorityCharIndex = index, charPositionInWord = position)
        }
    }
    // A word with none of the strings ranks after every word that has one.
    return WordPriority(charPositionInWord = Int.MAX_VALUE, priorityCharIndex = Int.MAX_VALUE)
}
data class WordPriority(val priorityCharIndex: Int, val charPositionInWord: Int) : Comparable<WordPriority> {

    override fun compareTo(other: WordPriority): Int {
        return if (priorityCharIndex != other.priorityCharIndex) {
            priorityCharIndex.compareTo(other.priorityCharIndex)
        } else {
            charPositionInWord.compareTo(other.charPositionInWord)
        }
    }
}
