/*
 * Lists the five kinds of plan-creation request a request can carry.
 */
package com.tortetra.zalretia.plancreate

enum class ShareUiPlanCreateRequestType {
    TextbookOptions,
    Step1KnowledgeOptions,
    Step1WrongCountOptions,
    Step2Preview,
    CreatePlan
}
