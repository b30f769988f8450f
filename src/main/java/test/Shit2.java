/*
 * Computes a KMP-style failure table for a byte pattern and, separately, prints how the local host
 * name, a fixed configured address and every network interface resolve through InetAddress.
 * getFailure and main1 share no state: main1 only reads the constant cfghost. main1 runs its
 * lookups in sequence and prints as it goes, and only the block that resolves cfghost catches its
 * exceptions.
 */
package test;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class Shit2 {

    private final static String cfghost = "1.2.3.4";

    /**
     * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also a suffix
     * of it. For "abab" the result is [0,0,1,2], and an empty pattern gives an empty array.
     */
    private static int[] getFailure(byte[] pattern) {
        int [] failure = new int [pattern.length];
        
        // indicates how much of the beginning segment matched
        int a = 0; 
        
        for (int i = 1; i < pattern.length; i++) {
            // On a mismatch this falls back through shorter matched prefixes. For "abaa" at i=3,
            // a=1 and 'b'!='a', so a becomes failure[0]=0; then 'a' matches and failure[3]=1.
            while (a > 0 && pattern[a] != pattern[i])
                a = failure[a-1];
            if (pattern[a] == pattern[i]) {
                a++;
            }
            failure[i] = a;
        }
        return failure;
    }

    public static void main1(String [] args) throws Exception {
        String hostName=java.net.InetAddress.getLocalHost().getHostName();
        String cannonicalHostName=java.net.InetAddress.getLocalHost().getCanonicalHostName();
        System.out.println("");
        System.out.printf("configuration target = %s\n",cfghost);
        System.out.printf("my hostname          = %s\n",hostName);
        System.out.printf("my full hostname     = %s\n",cannonicalHostName);
        // Compares the local host name with the configured literal as plain strings, with no
        // resolution.
        if (hostName.equals(cfghost)) System.out.println("\t same...");
        try {
            // For an address literal, getByName builds the address without a lookup, and
            // getHostName then tries a reverse lookup. If that lookup fails, it returns the
            // literal text.
            String checkHost = java.net.InetAddress.getByName(cfghost).getHostName();
            String bindAddress = java.net.InetAddress.getByName(cfghost).getHostAddress();
            String myIpAddress = java.net.InetAddress.getByName(hostName).getHostAddress();
            
            System.out.printf("my IP Address        = %s\n",myIpAddress);
            System.out.printf("check host           = %s\n",checkHost);
            System.out.printf("bindAddress          = %s\n",bindAddress);
            // getByAddress pairs the resolved name with the raw address bytes and does no further
            // lookup.
            System.out.printf("\ncheck: %s\n",
                    InetAddress.getByAddress(InetAddress.getByName(cfghost).getHostName(), 
                    InetAddress.getByName(cfghost).getAddress()));
        }catch(Exception th) {
            // Only failures inside this block are caught. Failures in the interface listing or the
            // later lookups propagate out of main1.
            System.out.println(" NO local host !!!!");
            th.printStackTrace();
        }   
        
        System.out.println("\nAll Interfaces ---------------------------\n");
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netint : Collections.list(nets)) {
          System.out.printf("Display name: %s\n", netint.getDisplayName());
          System.out.printf("Name: %s\n", netint.getName());
           Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
            for (InetAddress inetAddress : Collections.list(inetAddresses)) {
              System.out.printf("InetAddress (%s): %s\n", inetAddress.getHostName(), inetAddress.getHostAddress());
            }
            System.out.printf("\n");
        }
               
        System.out.println("\ngetByName ---------------------------");

        InetAddress addr =  InetAddress.getByName(hostName);
        System.out.println("");
        System.out.println("addr.getHostAddress() = "+addr.getHostAddress());
        System.out.println("addr.getHostName() = "+addr.getHostName());
        System.out.println("addr.isAnyLocalAddress() = "+addr.isAnyLocalAddress());
        System.out.println("addr.isLinkLocalAddress() = "+addr.isLinkLocalAddress());
        System.out.println("addr.isLoopbackAddress() = "+addr.isLoopbackAddress());
        System.out.println("addr.isMulticastAddress() = "+addr.isMulticastAddress());
        System.out.println("addr.isSiteLocalAddress() = "+addr.isSiteLocalAddress());

    
        System.out.println("\ngetAllByName ---------------------------");
        // A host name can map to several addresses, and each one is printed with the same flags as
        // the single getByName result above.
        InetAddress[] addrs =  InetAddress.getAllByName(hostName);
        for (InetAddress a : addrs) {
            System.out.println("");
            System.out.println("addr.getHostAddress() = "+a.getHostAddress());
            System.out.println("addr.getHostName() = "+a.getHostName());
            System.out.println("addr.isAnyLocalAddress() = "+a.isAnyLocalAddress());
            System.out.println("addr.isLinkLocalAddress() = "+a.isLinkLocalAddress());
            System.out.println("addr.isLoopbackAddress() = "+a.isLoopbackAddress());
            System.out.println("addr.isMulticastAddress() = "+a.isMulticastAddress());
            System.out.println("addr.isSiteLocalAddress() = "+a.isSiteLocalAddress());
        }
    }
}
