/*
 * Serializable list of service nodes; each item carries a type, readable properties, and a private
 * location and tags.
 */
package com.github.shadowsocks.bean

import java.io.Serializable
import java.util.ArrayList

class ServicesBean : Serializable {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var nodes: List<ServiceItemBean>

    class ServiceItemBean : Serializable {
        lateinit var type: String

        var properties: Any? = null
            private set

        private var location = LocationItem()

        private var tags: List<String> = ArrayList()

        class LocationItem
    }
}
