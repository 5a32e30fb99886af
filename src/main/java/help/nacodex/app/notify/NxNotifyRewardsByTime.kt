package help.nacodex.app.notify

import help.nacodex.app.data.RewardEvent

/** Orders reward events by their timestamp, oldest first. */
class NxNotifyRewardsByTime : Comparator<RewardEvent> {
    override fun compare(a: RewardEvent, b: RewardEvent): Int =
        compareValues(a.atMs, b.atMs)
}
