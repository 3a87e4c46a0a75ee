/*
 * Gson TypeToken subclass that fixes the target type to ErrPracticeResData.
 */
package com.tortetra.base.ui.localweb

import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.ErrPracticeResData

class ErrPracticeResDataToken : TypeToken<ErrPracticeResData>()
