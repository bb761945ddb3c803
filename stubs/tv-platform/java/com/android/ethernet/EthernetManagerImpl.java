/*
 * Stand-in for the TV platform's ethernet service (a host, not rebuilt): the class that
 * EthernetManager.instance() loads by name. It keeps what it is told, and answers the interface
 * list and MAC addresses from this machine's own interfaces through java.net.
 */
package com.android.ethernet;

import android.content.Context;
import android.net.DhcpInfo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EthernetManagerImpl extends EthernetManager {
    private static int sState = ETHERNET_STATE_UNKNOWN;
    private static EthernetDeviceInfo sSaved;

    @Override
    public void setState(int state) {
        sState = state;
    }

    @Override
    public int getState() {
        return sState;
    }

    @Override
    public void updateDevInfo(EthernetDeviceInfo info) {
        sSaved = info;
    }

    @Override
    public String[] getDeviceNameList() {
        List<String> names = new ArrayList<String>();
        for (NetworkInterface ni : interfaces()) {
            names.add(ni.getName());
        }
        return names.toArray(new String[0]);
    }

    @Override
    public int getTotalInterface() {
        return interfaces().size();
    }

    @Override
    public boolean isNetworkConnected() {
        return sState == ETHERNET_STATE_ENABLED && isCableConnected();
    }

    @Override
    public boolean isCableConnected() {
        for (NetworkInterface ni : interfaces()) {
            try {
                if (ni.isUp() && !ni.isLoopback()) return true;
            } catch (SocketException e) {
                // skip this interface
            }
        }
        return false;
    }

    @Override
    public boolean isConfigured() {
        return sSaved != null;
    }

    @Override
    public EthernetDeviceInfo getSavedConfig() {
        return sSaved;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        return sSaved == null ? null : sSaved.convertToDhcpInfo();
    }

    @Override
    public String getMacAddress(String ifName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(ifName);
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null) return null;
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return null;
        }
    }

    @Override
    protected Object init(Context context) {
        return this;
    }

    private static List<NetworkInterface> interfaces() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            return Collections.emptyList();
        }
    }
}
