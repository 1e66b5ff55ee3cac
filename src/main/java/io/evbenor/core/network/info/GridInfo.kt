package io.evbenor.core.network.info

/** How many videos one page of the grid shows. */
data class GridInfo(val maxVideoCount: Int)
