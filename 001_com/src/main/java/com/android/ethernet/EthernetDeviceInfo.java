/*
 * Holds one Ethernet interface's settings as string entries in a map, keyed by the public key
 * constants, with typed getters and setters over those keys. The no-argument constructor starts
 * with mode "dhcp" and proxy off. The copy constructor copies the eleven known keys from another
 * map and puts null for any key the source lacks. Most setters skip a null argument, so the stored
 * value is kept. convertToDhcpInfo resolves the address entries through lookupHost into the packed
 * integers that DhcpInfo uses.
 */
package com.android.ethernet;

import android.net.DhcpInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class EthernetDeviceInfo extends HashMap<String, String> {

	private final boolean DEBUG        = false;
	private final String  TAG          = "com.android.ethernet.EthernetDeviceInfo";

	/**
	 * These are the only two values setConnectMode accepts for the mode entry.
	 */
	public static final String ETHERNET_CONN_MODE_DHCP   = "dhcp";
	public static final String ETHERNET_CONN_MODE_MANUAL = "manual";
	
	/**
	 * Map keys: each typed accessor below reads or writes one of these, and toString prints them
	 * in this order.
	 */
	public static final String dev_name = "dev_name";
	public static final String ipaddr = "ipaddr";
	public static final String netmask = "netmask";
	public static final String route = "route";
	public static final String dns = "dns";
	public static final String dns2 = "dns2";
	public static final String mode = "mode";
	public static final String proxy_on = "proxy_on";
	public static final String proxy_host = "proxy_host";
	public static final String proxy_port = "proxy_port";
	public static final String proxy_exclusion = "proxy_exclusion";
	
	/**
	 * A key with no entry prints as "null", because get returns null for it.
	 */
	public String toString(){
		return "ethernet information: \n\n" +
				"dev_name = " + this.get(dev_name) + "\n" +
				"ipaddr   = " + this.get(ipaddr) + "\n" + 
				" netmask = " + this.get(netmask) + "\n" + 
				" route   = " + this.get(route) + "\n" +
				" dns     = " + this.get(dns) + "\n" +
				" dns2    = " + this.get(dns2) + "\n" + 
				" mode    = " + this.get(mode) + "\n" +
				" proxy_on= " + this.get(proxy_on) + "\n" +
				" proxy_host = " + this.get(proxy_host) + "\n" +
                " proxy_port = " + this.get(proxy_port) + "\n" +
                " proxy_exclusion = " + this.get(proxy_exclusion);
	}

    /**
     * A new object has only the mode and proxy_on entries, so every other getter returns null
     * until a value is set.
     */
    public EthernetDeviceInfo() {
		this.put(EthernetDeviceInfo.mode, EthernetDeviceInfo.ETHERNET_CONN_MODE_DHCP);
		this.put(EthernetDeviceInfo.proxy_on, "0");
	}
	
	/**
	 * No defaults apply here, unlike the no-argument constructor. If devInfo has no mode, the mode
	 * entry becomes null and getConnectMode returns null. Keys outside the eleven known ones are
	 * not copied.
	 */
	public EthernetDeviceInfo(HashMap<String, String> devInfo){
		this.put(EthernetDeviceInfo.dev_name, 
				 devInfo.get(EthernetDeviceInfo.dev_name));
		
		this.put(EthernetDeviceInfo.ipaddr, 
				 devInfo.get(EthernetDeviceInfo.ipaddr));
		
		this.put(EthernetDeviceInfo.netmask, 
				 devInfo.get(EthernetDeviceInfo.netmask));
		
		this.put(EthernetDeviceInfo.route, 
				 devInfo.get(EthernetDeviceInfo.route));
		
		this.put(EthernetDeviceInfo.dns, 
				 devInfo.get(EthernetDeviceInfo.dns));
		
		this.put(EthernetDeviceInfo.dns2, 
				 devInfo.get(EthernetDeviceInfo.dns2));
		
		this.put(EthernetDeviceInfo.mode, 
				 devInfo.get(EthernetDeviceInfo.mode));
		
		this.put(EthernetDeviceInfo.proxy_on,
				 devInfo.get(EthernetDeviceInfo.proxy_on));
		
		this.put(EthernetDeviceInfo.proxy_host,
				 devInfo.get(EthernetDeviceInfo.proxy_host));
		
		this.put(EthernetDeviceInfo.proxy_port,
				 devInfo.get(EthernetDeviceInfo.proxy_port));
		
		this.put(EthernetDeviceInfo.proxy_exclusion,
				 devInfo.get(EthernetDeviceInfo.proxy_exclusion));
	}

	/**
	 * Stores any key, including keys outside the constants. Unlike the typed setters, it also
	 * stores a null value.
	 */
	public void addParameters(String name, String value){
		this.put(name, value);
	}
	
	public String getValue(String name) {
		return this.get(name);
	}

	/**
	 * A null name leaves the current entry unchanged rather than clearing it; the other string
	 * setters below follow the same rule.
	 */
	public void setIfName(String name) {
		if(null != name){
			this.put(dev_name, name);
		}
	}

	public String getIfName() {
		return this.get(dev_name);
	}

	public void setIpAddress(String ip) {
		if(null != ip){
			this.put(ipaddr, ip);
		}
	}

	public String getIpAddress() {
		return this.get(ipaddr);
	}

	public void setNetMask(String netmask) {
		if(null != netmask){
			this.put(EthernetDeviceInfo.netmask, netmask);
		}
	}

	public String getNetMask() {
		return this.get(EthernetDeviceInfo.netmask);
	}

	public void setRouteAddr(String route) {
		if(null != route){
			this.put(EthernetDeviceInfo.route, route);
		}
	}

	public String getRouteAddr() {
		return this.get(EthernetDeviceInfo.route);
	}

	public void setDnsAddr(String dns) {
		if(null != dns){
			this.put(EthernetDeviceInfo.dns, dns);
		}
	}

	public String getDnsAddr() {
		return this.get(EthernetDeviceInfo.dns);
	}

	public void setDns2Addr(String dns2) {
		if(null != dns2){
			this.put(EthernetDeviceInfo.dns2, dns2);
		}
	}

	public String getDns2Addr() {
		return this.get(EthernetDeviceInfo.dns2);
	}

	/**
	 * @see #ETHERNET_CONN_MODE_DHCP
	 * @see #ETHERNET_CONN_MODE_MANUAL
	 */
	public boolean setConnectMode(String name) {
		// Returns false and keeps the old mode for null or for any text other than the two mode
		// constants. Matching is case-sensitive, so "DHCP" is rejected.
		if(null != name){
			if( (name.equals(EthernetDeviceInfo.ETHERNET_CONN_MODE_DHCP)) || 
				(name.equals(EthernetDeviceInfo.ETHERNET_CONN_MODE_MANUAL)) ) {
				this.put(EthernetDeviceInfo.mode, name );
			}else{
				return false;
			}
		}else{
			return false;
		}
		return true;
	}

	public String getConnectMode() {
		return this.get(EthernetDeviceInfo.mode);
	}
	
	/**
	 * setProxyOn / unsetProxyOn
	 * @param proxyOn
	 */
	public void setProxyOn(boolean proxyOn) {
		// Stored as the text "1" or "0", which is the form getProxyOn reads back.
		String on_or_off = Integer.toString( (proxyOn) ? 1 : 0 );
		this.put(EthernetDeviceInfo.proxy_on, on_or_off);
	}

	public boolean getProxyOn() {
		String on_or_off = this.get(EthernetDeviceInfo.proxy_on);
		// Only the exact text "1" counts as on. "0", "true", any other text or no value gives false.
		if( "1".equals(on_or_off) ){
			return true;
		}else{
			return false;
		}
	}
	
	public void setProxyHost(String ip) {
		if(null != ip){
			this.put(EthernetDeviceInfo.proxy_host, ip);
		}
	}

	public String getProxyHost() {
		return this.get(EthernetDeviceInfo.proxy_host);
	}

    public void setProxyPort(String port) {
        if (null != port) {
            this.put(EthernetDeviceInfo.proxy_port, port);
        }
    }

    public String getProxyPort() {
        return this.get(EthernetDeviceInfo.proxy_port);
    }

    public void setProxyExclusion(String proxyExclusion) {
        if (null != proxyExclusion) {
            this.put(EthernetDeviceInfo.proxy_exclusion, proxyExclusion);
        }
    }

    /**
     * Returns the stored exclusion entry, or null if none was ever set.
     */
    public String setProxyExclusion() {
        return this.get(EthernetDeviceInfo.proxy_exclusion);
    }

    /**
     * Converts this object to the android.net.DhcpInfo class.
     */
    public DhcpInfo convertToDhcpInfo() {
        // Each field is the packed IPv4 form from lookupHost, or -1 when that address is unset or
        // could not be resolved.
        DhcpInfo d = new DhcpInfo();
        d.ipAddress = lookupHost( this.getIpAddress() );
        d.gateway   = lookupHost( this.getRouteAddr() );
        d.netmask   = lookupHost( this.getNetMask() );
        d.dns1      = lookupHost( this.getDnsAddr() );
        d.dns2      = lookupHost( this.getDns2Addr() );
        return d;
    }

    /**
     * Returns -1 for null or unresolvable input. InetAddress.getByName parses a numeric address
     * directly, but a host name may cause a DNS query.
     */
    private static int lookupHost(String hostname) {
        InetAddress inetAddress;
        if (hostname == null) {
            return -1;
        }
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);
        return addr;
    }
}
