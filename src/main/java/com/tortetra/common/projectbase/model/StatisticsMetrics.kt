/*
 * Memberless serializable sealed base; subclasses must live in its package and module.
 */
package com.tortetra.common.projectbase.model

import kotlinx.serialization.Serializable

@Serializable
sealed class StatisticsMetrics {}
