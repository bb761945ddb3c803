/*
 * Checks that the ethernet manager keeps its state and saved configuration across instance()
 * calls, and that EthernetDeviceInfo enforces its rules. The rules covered are which connect modes
 * are accepted, when the proxy flag reads on, and how dotted addresses are packed into DhcpInfo
 * integers, with -1 for any address that cannot be resolved.
 */
package com.android.ethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.DhcpInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

/** M5: ethernet state and settings, and the rules of EthernetDeviceInfo. */
@RunWith(RobolectricTestRunner.class)
public class EthernetTest {

    @Test
    public void managerKeepsStateAndSavedConfig() {
        EthernetManager em = EthernetManager.instance(RuntimeEnvironment.getApplication());
        em.setState(EthernetManager.ETHERNET_STATE_ENABLED);
        EthernetDeviceInfo info = new EthernetDeviceInfo();
        info.setIfName("eth0");
        info.setConnectMode(EthernetDeviceInfo.ETHERNET_CONN_MODE_MANUAL);
        info.setIpAddress("192.168.1.20");
        info.setRouteAddr("192.168.1.1");
        info.setNetMask("255.255.255.0");
        em.updateDevInfo(info);

        // A second instance() call must see the state and config stored through the first one.
        EthernetManager again = EthernetManager.instance(RuntimeEnvironment.getApplication());
        assertEquals(EthernetManager.ETHERNET_STATE_ENABLED, again.getState());
        assertTrue(again.isConfigured());
        assertEquals("192.168.1.20", again.getSavedConfig().getIpAddress());
        DhcpInfo dhcp = again.getDhcpInfo();
        assertEquals(0x1401A8C0, dhcp.ipAddress);
        assertEquals(0x00FFFFFF, dhcp.netmask);
        assertTrue(Arrays.asList(again.getDeviceNameList()).contains("lo"));
        // getTotalInterface must agree with the name list, which includes the loopback interface.
        assertEquals(again.getDeviceNameList().length, again.getTotalInterface());
    }

    @Test
    public void noContextNoManager() {
        assertNull(EthernetManager.instance(null));
    }

    @Test
    public void connectModeAcceptsOnlyDhcpOrManual() {
        EthernetDeviceInfo info = new EthernetDeviceInfo();
        assertFalse(info.setConnectMode("static"));
        assertFalse(info.setConnectMode(null));
        // Rejected modes leave the default DHCP mode in place instead of clearing it.
        assertEquals(EthernetDeviceInfo.ETHERNET_CONN_MODE_DHCP, info.getConnectMode());
        assertTrue(info.setConnectMode(EthernetDeviceInfo.ETHERNET_CONN_MODE_MANUAL));
        assertEquals(EthernetDeviceInfo.ETHERNET_CONN_MODE_MANUAL, info.getConnectMode());
    }

    @Test
    public void proxyIsOnOnlyForTheTextOne() {
        EthernetDeviceInfo info = new EthernetDeviceInfo();
        assertFalse(info.getProxyOn());
        info.setProxyOn(true);
        assertTrue(info.getProxyOn());
        info.addParameters(EthernetDeviceInfo.proxy_on, "true");
        // Storing the text "true" under proxy_on reads as off, so getProxyOn turns on only for the
        // exact value that setProxyOn(true) stores. An empty parameter map also reads as off.
        assertFalse(info.getProxyOn());
        assertFalse(new EthernetDeviceInfo(new HashMap<String, String>()).getProxyOn());
    }

    @Test
    public void unresolvableAddressPacksToMinusOne() {
        EthernetDeviceInfo info = new EthernetDeviceInfo();
        info.setIpAddress("::zz");
        info.setDnsAddr("10.0.0.53");
        DhcpInfo d = info.convertToDhcpInfo();
        assertEquals(-1, d.ipAddress);
        assertEquals(0x3500000A, d.dns1);
        assertEquals(-1, d.dns2);
    }
}
