/*
 * Realm model for one node, kept in a subscription's node list. The VPN service names its session
 * after the name of the checked node.
 */
package com.github.shadowsocks.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One node of a subscription, with the user's check mark, favourite flag and last delay result.
 */
public class NodesItemRealm extends RealmObject {
    private String type;
    private String name;
    private String host;
    private int port;
    private LocationRealm location;
    /**
     * Starts empty, so a newly built node never has null tags.
     */
    private RealmList<String> tags = new RealmList<>();
    private HTTPSItemBean httpsItemBean;
    private String subUrl;
    /**
     * Changed through O2RealmTool, which checks the node whose name matches and clears all the
     * others. The VPN service uses the first checked node.
     */
    private boolean isChecked;
    private boolean isFavorite;
    /**
     * Text shown for the delay test: Loading while testing, then a value such as 12ms or the
     * timeout text.
     */
    private String ping;

    public static class LocationRealm extends RealmObject {
        private String subUrl;

        public String getSubUrl() { return subUrl; }
        public void setSubUrl(String subUrl) { this.subUrl = subUrl; }
    }

    public String getType() { return type; }
    public String getName() { return name; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public LocationRealm getLocation() { return location; }
    public RealmList<String> getTags() { return tags; }
    public HTTPSItemBean getHttpsItemBean() { return httpsItemBean; }
    public void setHttpsItemBean(HTTPSItemBean httpsItemBean) { this.httpsItemBean = httpsItemBean; }
    public String getSubUrl() { return subUrl; }
    public void setSubUrl(String subUrl) { this.subUrl = subUrl; }
    public boolean isChecked() { return isChecked; }
    public void setChecked(boolean checked) { isChecked = checked; }
    public boolean getIsFavorite() { return isFavorite; }
    public void setIsFavorite(boolean favorite) { isFavorite = favorite; }
    public String getPing() { return ping; }
    public void setPing(String ping) { this.ping = ping; }
}
