package lib.rxbus.core

import android.util.Log
import java.util.HashMap
import l.g_2

object RxBus {
    private val tag = RxBus::class.java.simpleName
    // Keep track of all Subscriptions per subscriber
    private val subscriptionsMap: HashMap<Any, l.o.b_2> by lazy { HashMap<Any, l.o.b_2>() }

    val bus = l.n.b_2<Any, Any>(l.n.a.u())

    /**
     * Subscriptions pile up per subscriber until unregister. A second register call adds to the
     * same composite rather than replacing it.
     */
    fun register(subscriber: Any, subscription: g_2) {
        var compositeSubscription = subscriptionsMap[subscriber]
        if (compositeSubscription == null) {
            compositeSubscription = l.o.b_2()
        }
        compositeSubscription.c(subscription)
        // Needed on the first register, when the composite was just created and is not yet in the
        // map.
        subscriptionsMap.put(subscriber, compositeSubscription)
    }

    fun post(event: Any) {
        bus.e(event)
    }

    /**
     * An unknown subscriber only logs a warning, so calling this twice is harmless.
     */
    fun unregister(subscriber: Any) {
        val compositeSubscription = subscriptionsMap[subscriber]
        if (compositeSubscription == null) {
            Log.w(tag, "Trying to unregister subscriber that wasn't registered")
            return
        }
        compositeSubscription.d()
        subscriptionsMap.remove(subscriber)
    }
}
