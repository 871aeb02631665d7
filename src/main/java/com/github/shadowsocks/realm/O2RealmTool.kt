/*
 * Wraps the default Realm for reading and writing subscriptions; Realm.init in App.onCreate must
 * run before any call.
 */
package com.github.shadowsocks.realm

import io.realm.Realm

/**
 * The stored subscription. Readers get copies, which they may change freely; only the calls here
 * change what is stored.
 */
object O2RealmTool {
    private val realm get() = Realm.getDefaultInstance()

    fun queryNodesBean(): NodesRealm? = realm.where(NodesRealm::class.java).findFirst()?.let { realm.copyFromRealm(it) }

    fun queryNodesBean(url: String): NodesRealm? =
        realm.where(NodesRealm::class.java).equalTo("subUrl", url).findFirst()?.let { realm.copyFromRealm(it) }

    fun clearRealm() = realm.executeTransaction { it.deleteAll() }

    fun add(nodesRealm: NodesRealm) = realm.executeTransaction { it.copyToRealm(nodesRealm) }

    /**
     * Looks only at the first subscription; returns null when none is stored or none of its nodes
     * is checked.
     */
    fun getCheckedNodeItem(): NodesItemRealm? = queryNodesBean()?.nodes?.firstOrNull { it.isChecked }

    /**
     * Walks the nodes of every subscription, so a name that matches no node leaves none checked.
     */
    fun updateCheckedNodeItem(name: String) = realm.executeTransaction { r ->
        for (node in r.where(NodesRealm::class.java).findAll().flatMap { it.nodes }) node.isChecked = node.name == name
    }

    /**
     * Checks the first node when none is checked.
     */
    fun setCheckedNodeItem() = realm.executeTransaction { r ->
        val nodes = r.where(NodesRealm::class.java).findFirst()?.nodes
        // Example: with nodes A and B and neither checked, A becomes checked; if B is already
        // checked nothing changes.
        if (nodes != null && nodes.none { it.isChecked }) nodes.firstOrNull()?.isChecked = true
    }
}
