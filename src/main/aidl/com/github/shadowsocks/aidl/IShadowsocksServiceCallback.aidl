package com.github.shadowsocks.aidl;

oneway interface IShadowsocksServiceCallback {
  void stateChanged(int state, String profileName, String msg);
  void trafficUpdated(long profileId, long txRate, long rxRate, long txTotal, long rxTotal);
  void trafficPersisted(long profileId);
}
