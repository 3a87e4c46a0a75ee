package com.drarevik.shm.parent.plan.special

/**
 * The rows of the review plan detail list, in the order the page shows them.
 */
enum class PlanDetailItemType {
    Header, Status, RateCard, SummaryCard, WrongQuestionsCard, ScopeHeader, ScopeData, ScopeFooter, Footer
}
