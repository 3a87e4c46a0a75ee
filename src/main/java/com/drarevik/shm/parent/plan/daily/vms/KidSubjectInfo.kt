/*
 * Bean holding the current textbook id and current unit strings.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.tortetra.base.model.BaseBean

data class KidSubjectInfo(val currentTextbookId: String, val currentUnit: String) : BaseBean()
