package lib.rxbus.core

import l.g_2

/**
 * Files this subscription under subscriber, the key RxBus.unregister later uses.
 */
fun g_2.register(subscriber: Any) {
    RxBus.register(subscriber, this)
}
