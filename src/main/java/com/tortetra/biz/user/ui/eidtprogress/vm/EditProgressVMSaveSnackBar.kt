package com.tortetra.biz.user.ui.eidtprogress.vm

import com.tortetra.common.util.getString2
import com.tortetra.ui.widget.showSnackBar

// Body of the coroutine launched by EditProgressVM.saveProgress
private suspend fun showSaveProgressSnackBar() {
    // The message comes from string resources rather than a literal, so translations apply.
    showSnackBar(getString2(Res.R.string.Tg))
}
