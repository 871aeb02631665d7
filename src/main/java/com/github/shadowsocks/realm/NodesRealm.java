/*
 * Realm model for one subscription. O2RealmTool looks subscriptions up by subUrl, and the VPN
 * service takes its checked node from the first stored one.
 */
package com.github.shadowsocks.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One subscription: its account and the nodes it serves.
 */
public class NodesRealm extends RealmObject {
    private String subUrl;
    private String username;
    private String password;
    /**
     * Starts empty, so a new subscription never has a null node list.
     */
    private RealmList<NodesItemRealm> nodes = new RealmList<>();

    public String getSubUrl() { return subUrl; }
    public void setSubUrl(String subUrl) { this.subUrl = subUrl; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public RealmList<NodesItemRealm> getNodes() { return nodes; }
}
