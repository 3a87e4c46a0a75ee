package com.tortetra.biz.user.ui.eidtprogress

import com.tortetra.biz.user.ui.eidtprogress.vm.MathKnowledgeGroupUi

// Applies the transform to the item at the given list index.
class MathGroupItemAccessorA(
    private val transform: (MathKnowledgeGroupUi) -> Any?,
    private val items: List<MathKnowledgeGroupUi>,
) : (Int) -> Any? {

    /**
     * An index outside items throws IndexOutOfBoundsException, so callers must stay below
     * items.size.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
