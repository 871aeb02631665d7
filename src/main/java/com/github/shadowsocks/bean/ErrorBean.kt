/*
 * Carries an error message that outside code can read but not set.
 */
package com.github.shadowsocks.bean

class ErrorBean {
    var message: String? = null
        private set
}
