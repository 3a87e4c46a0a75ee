package com.drarevik.pratices.ui.practice

import com.tortetra.common.projectbase.model.QuestionBean

// Questions without a qid get a synthetic id built from identity, pid and ptype.
internal fun QuestionBean.resolveQuestionId(): String {
    // The identity hash keeps this id stable only for this same object instance.
    return qid.ifBlank { "legacy_${System.identityHashCode(this)}_${pid}_${ptype ?: 0}" }
}
