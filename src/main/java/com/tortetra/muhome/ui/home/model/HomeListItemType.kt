package com.tortetra.muhome.ui.home.model

/**
 * Kinds of rows in the home feed, in the order the view model builds them.
 */
enum class HomeListItemType {
    Header,
    Label,
    PlanItem,
    Contract,
    Spacer,
}
