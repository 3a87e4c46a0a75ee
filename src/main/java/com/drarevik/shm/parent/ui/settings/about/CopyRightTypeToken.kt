package com.drarevik.shm.parent.ui.settings.about

import com.google.gson.reflect.TypeToken

class CopyRightTypeToken : TypeToken<CopyRightStrResponse>()
