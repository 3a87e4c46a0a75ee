package com.drarevik.shm.parent.plan.daily.vms

fun isCjkChar(c: Char): Boolean {
    return c in '\u4E00' until '\uA000'
}
fun validate(input: String): ValidationResult {
    for (char in input) {
        // The character check runs before trimming, so a tab or newline fails as InvalidChars
        // instead of being collapsed.
        if (!isCjkChar(char) && char != ' ') {
            return ValidationResult.Failure.InvalidChars
        }
    }
    val cleanedString = input.trim().replace(Regex("\\s+"), " ")
    // Empty or all-space input succeeds with an empty string.
    if (cleanedString.isEmpty()) {
        return ValidationResult.Success(processedString = cleanedString)
    }
    val words = cleanedString.split(' ')

    // Words are checked in order, so input with one 5-character word followed by a 1-character
    // word reports WordTooLong.
    for (word in words) {
        if (word.length < 2) {

            return ValidationResult.Failure.WordTooShort
        }
        if (word.length > 4) {

            return ValidationResult.Failure.WordTooLong

        }
    }
    return ValidationResult.Success(processedString = cleanedString)
}
sealed class ValidationResult {
    sealed class Failure : ValidationResult() {
        object InvalidChars : Failure()
        object WordTooShort: Failure()
        object WordTooLong: Failure()
    }
    data class Success(val processedString: String) : ValidationResult()
}
