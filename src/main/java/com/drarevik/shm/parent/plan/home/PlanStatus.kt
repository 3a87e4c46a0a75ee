package com.drarevik.shm.parent.plan.home

/**
 * A plan's status as the server sends it in "planStatus": -1 not started, 0 paused, 1 running,
 * 2 completed, -2 stopped (deleted).
 */
enum class PlanStatus(val value: Int) {
    Wait(-1), Pause(0), Doing(1), Done(2), Delete(-2)
}
