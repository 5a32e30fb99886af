package help.nacodex.app.notify

import help.nacodex.app.data.RewardEvent

/** Orders reward events by their timestamp, oldest first. */
class NxNotifyRewardsByTime<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as RewardEvent).atMs, (b as RewardEvent).atMs)
}
