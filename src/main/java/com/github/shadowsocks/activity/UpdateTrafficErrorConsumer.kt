/*
 * Consumer whose accept ignores every Throwable it receives, including null.
 */
package com.github.shadowsocks.activity

import io.reactivex.functions.Consumer

object UpdateTrafficErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
