// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published).
package com.telratix.sdk.beacon.listener;

import com.telratix.sdk.beacon.model.Beacon;

import java.util.List;

public interface ContactExchangeDataListener {

    void onContactExchangeDataReceived(Beacon beacon, List<String> contactExchangeData);
}
