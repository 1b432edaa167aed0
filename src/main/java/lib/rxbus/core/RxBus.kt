/*
 * Process-wide event bus: post or send pushes any object into one serialized subject, and observe
 * returns that stream filtered to one type. Register and unregister group each subscriber's
 * Subscriptions so they can be dropped together.
 */
package lib.rxbus.core

import android.util.Log
import java.util.HashMap
import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import rx.subscriptions.CompositeSubscription

typealias Bus = RxBus
typealias EventBus = RxBus

object RxBus {
    private val tag = RxBus::class.java.simpleName
    // Keep track of all Subscriptions per subscriber
    private val subscriptionsMap: HashMap<Any, CompositeSubscription> by lazy { HashMap<Any, CompositeSubscription>() }

    /**
     * SerializedSubject lets onNext be called from several threads; PublishSubject delivers only
     * events posted after a subscriber joins.
     */
    val bus = SerializedSubject<Any, Any>(PublishSubject.create())

    fun register(subscriber: Any, subscription: Subscription) {
        // Keys use the subscriber's equals and hashCode; a second register for the same subscriber
        // adds to its existing CompositeSubscription.
        var compositeSubscription = subscriptionsMap[subscriber]
        if (compositeSubscription == null) {
            compositeSubscription = CompositeSubscription()
        }
        compositeSubscription.add(subscription)
        subscriptionsMap.put(subscriber, compositeSubscription)
    }

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun send(event: Any) = post(event)

    inline fun <reified T : Any> observe(): Observable<T> = bus.ofType(T::class.java)

    fun unregister(subscriber: Any) {
        val compositeSubscription = subscriptionsMap[subscriber]
        if (compositeSubscription == null) {
            Log.w(tag, "Trying to unregister subscriber that wasn't registered")
            return
        }
        // Ends every Subscription registered for this subscriber before its entry is removed, so a
        // later register starts a fresh composite.
        compositeSubscription.unsubscribe()
        subscriptionsMap.remove(subscriber)
    }
}
