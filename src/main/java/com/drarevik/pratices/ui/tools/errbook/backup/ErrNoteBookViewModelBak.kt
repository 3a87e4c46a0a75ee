package com.drarevik.pratices.ui.tools.errbook.backup

import java.util.Locale
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter

internal val monthTitleFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA)

internal val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)

internal val defaultMonth: YearMonth = YearMonth.of(2025, 1)

/**
 * Read once on first access to this file's values; it won't advance while the process lives.
 */
internal val currentMonth: YearMonth = YearMonth.now()
