/*
 * Holds a DNS query response; the question entries stay private, and the answers expose only their
 * data strings.
 */
package com.github.shadowsocks.bean

class DNSQueryBean {

    class AnswerBean {
        private var name = ""
        var data = ""
            private set
    }

    private var Question = arrayListOf<Any>()

    var Answer = arrayListOf<AnswerBean>()
        private set
}
