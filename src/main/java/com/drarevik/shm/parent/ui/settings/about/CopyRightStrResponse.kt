package com.drarevik.shm.parent.ui.settings.about

import com.tortetra.base.model.BaseBean

data class CopyRightStrResponse(val copyright:String):BaseBean()
