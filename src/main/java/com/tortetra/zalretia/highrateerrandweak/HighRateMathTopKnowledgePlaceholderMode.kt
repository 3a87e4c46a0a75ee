/*
 * Names the three placeholder states for the top knowledge area: loading, failed and empty.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class HighRateMathTopKnowledgePlaceholderMode {
    Loading,
    Failed,
    Empty,
}
