/*
 * Reports the local machine's host name and IP address, resolving them afresh through InetAddress
 * on each call. If the lookup fails, the error is logged and empty strings are returned. The two
 * audit source ID methods return fixed labels.
 */
package com.lanbelor.xds3.srv.base.util;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.net.InetAddress;

public class Util {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
    private static String[] _getLocalHostNameIP(){
      // Index 0 holds the host name and index 1 the address; both stay empty when getLocalHost
      // throws.
      String[] values = {"",""};

      try {
         InetAddress localMachine = InetAddress.getLocalHost();
         values[0] = localMachine.getHostName();
         values[1] = localMachine.getHostAddress();
      }catch(Exception ex){
    	  sysLog.error(ex);
      }
      return values;
    }

    public static String getHostName(){
      return _getLocalHostNameIP()[0];
    }

    public static String getHostIP(){
      return _getLocalHostNameIP()[1];
    }

	public static String getRepositoryAuditSourceID() {
		_getLocalHostNameIP();

		String label = "Spirit Repository ";
		
		return label;
	}

	public static String getRegistryAuditSourceID() {
		_getLocalHostNameIP();
		return "Spirit Registry";
	}
	
	public static void main(String[] args) {
		String date = "20050102030405.12";
		date = date.substring(0,14);
		System.out.println(date);
	}
}
