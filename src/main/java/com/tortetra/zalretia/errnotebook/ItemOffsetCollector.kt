package com.tortetra.zalretia.errnotebook

// Visible (index, height) pairs together with (firstVisibleItemIndex, firstVisibleItemScrollOffset).
internal typealias ScrollPosition = Pair<List<Pair<Int, Int>>, Pair<Int, Int>>
