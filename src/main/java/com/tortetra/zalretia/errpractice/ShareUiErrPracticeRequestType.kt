/*
 * Maps each mistake-notebook request kind to the API path it targets.
 */
package com.tortetra.zalretia.errpractice

enum class ShareUiErrPracticeRequestType(val path: String) {
    RangeSelector("/api/app/v2/mistake/notebook/range/selector"),
    RangeMistakes("/api/app/v2/mistake/notebook/range"),
}
