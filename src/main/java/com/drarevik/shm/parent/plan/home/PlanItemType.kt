package com.drarevik.shm.parent.plan.home

/**
 * The kind of row a PlanItem is in the plan list: a section header, a label, a plan, the create
 * entry, or a spacer.
 */
enum class PlanItemType {
    Header, Label, Data, Create, Spacer
}
