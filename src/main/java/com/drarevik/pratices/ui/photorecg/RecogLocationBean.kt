/*
 * Integer rectangle given by its top and left edges plus width and height, all non-null.
 */
package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

data class RecogLocationBean(val top: Int, val left: Int, val width: Int, val height: Int): BaseBean()
