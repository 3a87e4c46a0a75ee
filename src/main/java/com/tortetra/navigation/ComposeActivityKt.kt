/*
 * Names the intent extra that ComposeActivity reads for the startup kid-list error code.
 */
package com.tortetra.navigation

const val startupKidListErrCode: String = "startup_kid_list_err_code"
