package com.github.shadowsocks.activity

import io.reactivex.functions.Consumer

/**
 * Swallows every error it receives; nothing is logged or shown.
 */
object StartCountTimeErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
