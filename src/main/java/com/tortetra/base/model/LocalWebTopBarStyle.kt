package com.tortetra.base.model

/** Top bar of the local web page: the plain bar, or the report header image. */
enum class LocalWebTopBarStyle {
    Default,
    Report
}
