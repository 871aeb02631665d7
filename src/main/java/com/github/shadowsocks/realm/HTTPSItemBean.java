/*
 * Realm model held by a node, with an optional TLS part that carries an sni. On both classes
 * subUrl is the only field code can set.
 */
package com.github.shadowsocks.realm;

import io.realm.RealmObject;

/**
 * The properties of an https node.
 */
public class HTTPSItemBean extends RealmObject {
    private TLSItemBean tls;
    private String subUrl;

    public static class TLSItemBean extends RealmObject {
        private String sni;
        private String subUrl;

        public String getSni() { return sni; }
        public String getSubUrl() { return subUrl; }
        public void setSubUrl(String subUrl) { this.subUrl = subUrl; }
    }

    public TLSItemBean getTls() { return tls; }
    public String getSubUrl() { return subUrl; }
    public void setSubUrl(String subUrl) { this.subUrl = subUrl; }
}
