/*
 * Extension and wrapper that both hand a Subscription to RxBus.register for the given subscriber.
 */
package lib.rxbus.core

import rx.Subscription

fun Subscription.registerInBus(subscriber: Any) {
    RxBus.register(subscriber, this)
}

object RxBusUtil {
    fun track(subscription: Subscription, subscriber: Any) = subscription.registerInBus(subscriber)
}
