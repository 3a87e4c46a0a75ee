/*
 * Keeps only the Resources supplied by FlowRowInputVMFactory and declares no state.
 */
package com.drarevik.pratices.ui.practice.english.views.flowrowinput

import android.content.res.Resources
import androidx.lifecycle.ViewModel

class FlowRowInputViewModel(val resources: Resources) : ViewModel() {

}
