package com.tortetra.zalretia.shareui.math.views

/**
 * Поле дроби, в котором идёт ввод.
 */
enum class FractionField {
    /**
     * Upper part of the fraction; DENOMINATOR is the lower part.
     */
    NUMERATOR,
    DENOMINATOR
}
