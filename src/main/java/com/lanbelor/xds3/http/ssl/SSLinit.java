/*
 * Loads the key store and optional trust store configured for an ident and installs them as SSL
 * settings, and remembers which idents succeeded so each is set up once. setSSL reads both files
 * through ConfigManager and readFile, then initSSL either builds a JVM-wide SSLContext in
 * _setSecurity or registers a per-ident handler with SSLtool. The per-ident handler is stored
 * under the name from _createXDSName, which ConnectWithCFG and clearSSLforIdent use to find it
 * again. The static useDefaultSSL flag picks between the two paths for all instances; nothing in
 * this class changes it from true, so the JVM-wide path is the one taken.
 */
package com.lanbelor.xds3.http.ssl;

import com.lanbelor.xds.srv.tools.SSLtool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLinit {
    private static final SysOut log = SysOut.getInstance("XDS3");

    /**
     * True selects the JVM-wide path in _setSecurity, false the per-ident SSLtool path; being
     * static, it applies to every ident at once.
     */
    private static boolean useDefaultSSL = true;
    private X509CRL crl = null;
    /**
     * Idents whose setup already succeeded; setSSL returns early for any ident listed here, and
     * clearSSLforIdent removes it so the next setSSL call reads the files again.
     */
    private static Vector<String> alreadyInitSSL = new Vector<String>();
    /**
     * In the default mode only the list entry is dropped, so the JVM-wide socket factory installed
     * earlier stays in place.
     */
    public static void clearSSLforIdent(IdentC ident)
    {
        alreadyInitSSL.removeElement(ident.getIdent());
        if (!useDefaultSSL)
        {
            SSLtool.clearSSLInstance(_createXDSName(ident));
        }
    }
    
    /**
     * Set's SSL for the given ident.
     * Returns true if init was o.k. else false.
     */
    public boolean setSSL(IdentC ident) throws Exception {

        // check if we are already initialized
        if (alreadyInitSSL.contains(ident.getIdent()))
        {
            return true;
        }
        
        // readFile gives an empty array for an unset or missing path, so the length check below
        // treats that as no SSL.
        byte keystore[] = readFile(ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.keystoreFile));
        // no SSL cert given
        if (keystore == null || keystore.length < 10)
        {
            // Fewer than 10 bytes counts as no key store, for example an empty file; the call
            // still reports success, but the ident is not added to the list, so the check runs
            // again on the next call.
            return true;
        }
        // When no password is configured, a fixed default is used; the trust store password below
        // does the same.
        String keystorepass = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.keystorePass,"passwd");
        

        // The trust store is optional; initSSL turns an empty or too-short result into null.
        byte certsfile[] = readFile(ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.truststoreFile));
        String trustfilepass = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.truststorePass,"passwd");
        
        // The two configured file names are passed along only for the debug messages in
        // _readKeyStore.
        boolean stat = initSSL(_createXDSName(ident),keystore,keystorepass, ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.keystoreFile),
                   certsfile,trustfilepass, ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.truststoreFile));
        
        // Only a successful setup is remembered, so a failed one is tried again on the next call.
        if (stat)
        {
            alreadyInitSSL.addElement(ident.getIdent());
        }
        
        return stat;
    }
    
    /**
     * Builds the handler name shared by setSSL, ConnectWithCFG and clearSSLforIdent, e.g. ident
     * "reg1" gives "XDS_reg1".
     */
    private static String _createXDSName(IdentC ident)
    {
        return "XDS_"+ident.getIdent();
    }
    
    /**
     * In per-ident mode, https URLs go through SSLtool.connect with this ident's handler.
     * Otherwise, including every http URL, a plain URL is built, and HTTPS connections made from
     * it use the default socket factory that _setSecurity installed.
     */
    public static URL ConnectWithCFG(IdentC ident,String url) throws Exception
    {
        if ((!useDefaultSSL) && url.startsWith("https"))
        {
            return SSLtool.connect(_createXDSName(ident), url);
        }
        else
        {
            return new URL(url);
        }
    }
    
    /**
     * Returns true when no key store is given or setup succeeds, and false when an exception is
     * caught and logged. The caller cannot tell the no-key-store case from a real setup.
     */
    private boolean initSSL(String name,byte[] keystore,String keystorepass,String keytorefname,byte[] truststore,String truststorepass,String truststorefname) throws Exception
    {
             // here ssl is not defined on the server
            if (keystore == null || keystore.length < 10)
            {
                return true;
            }
                        
            // Uses the same 10-byte threshold as the key store.
            if (truststore == null || truststore.length < 10)
            {
                // no trust store given, the platform default trust is used
                truststore = null;
            }
            
            try
            {
                if (useDefaultSSL)
                {
                    return _setSecurity(keystore,keystorepass,keytorefname, truststore,truststorepass,truststorefname);
                }
                else
                {
                  // In per-ident mode the raw bytes go to SSLtool, which builds the managers
                  // itself, and the CRL passed along is always null.
                  KeyManager km[] = SSLtool.getPrivateKeyManager(keystore,keystorepass.toCharArray());
                  TrustManager tm[] = SSLtool.getTrustedKeyManager(truststore,truststorepass.toCharArray());
                  
                  X509CRL crl = _readCRL(keystore,keystorepass);
                  
                  SSLtool.initSSLHandler(name,km,tm,crl);
                  return true;
                }
            }
            catch(Exception e)
            {
              // TODO is that oke here to continue at failing by cert?
              log.error(e);
              return false;
            }
    }

    /**
     * Always returns null, so initSSLHandler never receives a CRL from this class.
     */
    private X509CRL _readCRL(byte[] keystore,String keystorepass)
    {
        // CRL loading is not implemented
        return null;
    }
    
    
    /**
     * Loads the bytes into an already created KeyStore. A wrong format or password surfaces as an
     * exception, which _readKeyStore uses to move on to the next format.
     */
    private void _initKeyStore(KeyStore key,byte[] keystore,String keystorepass) throws Exception
    {
        InputStream in = null;
        try
        {
            in = new ByteArrayInputStream(keystore);
            key.load(in, keystorepass.toCharArray());
        }
        finally
        {
            if (in!=null)
            {
                in.close();
            }
        }
    }
    
    /**
     * Tries the bytes as PKCS12, then as JKS, then as X.509 certificates, each attempt with a
     * fresh KeyStore. Failures of the first two are only logged at debug level, so a wrong
     * password finally shows up as a certificate parsing error from the last step.
     */
    private KeyStore _readKeyStore(byte[] keystore,String keystorepass,String fname) throws Exception
    {
        // Test for PKCS12 File
        try
        {
           KeyStore keyPKCS12 = KeyStore.getInstance("PKCS12");
           _initKeyStore(keyPKCS12,keystore,keystorepass);
           log.debug("  It's a PKCS12 file :"+fname);
           return keyPKCS12;
          }
        catch(Exception e)
          {
              log.debug(" \tNot a PKCS12 :"+fname+" try with JKS :"+e.getMessage());
          }

        // now try to read a JKS file
        try
        {
            KeyStore keyJKS = KeyStore.getInstance("JKS");
            _initKeyStore(keyJKS,keystore,keystorepass);
            log.debug("  It's a JKS file :"+fname);
            return keyJKS;
        }
        catch(Exception e)
        {
          log.debug(" \tNot a JKS :"+fname+" try with X.509 :"+e.getMessage());
        }
        
        // create new file
        KeyStore keyDefault = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream gives an empty store of the platform default type. It is
        // filled only with certificates, so it can serve as a trust store but holds no private
        // key.
        keyDefault.load(null,"tianispirit".toCharArray());

        // try to read an X.509 file
        
        InputStream in  = new ByteArrayInputStream(keystore);
        try
        {
           CertificateFactory cf = CertificateFactory.getInstance("X.509");
           // Reads every certificate in the stream; a file with three certificates gives entries
           // cert_0, cert_1 and cert_2.
           Collection c = cf.generateCertificates(in);
           Iterator i = c.iterator();
           int nr = 0;
           String alias = "cert_";
           while (i.hasNext())
           {
            Certificate cert = (Certificate)i.next();
            
            keyDefault.setCertificateEntry(alias+nr, cert);
            
            nr++;
           }
           
            return keyDefault;
        }
        finally
        {
            if (in !=null)
            {
                in.close();
            }
        }
    }
    
    /**
     * Builds key and trust managers with the default algorithms and puts them in a new SSLContext.
     * Its socket factory becomes the default for every HttpsURLConnection in the JVM, so a later
     * call for another ident replaces it for all connections.
     */
    private boolean _setSecurity(byte[] keystorefile,String keystorepass,String keytorefname,byte[] certsfile,String certsfilepass,String truststorefname)
    {
        try{
            log.debug("KeyManagerFactory.getDefaultAlgorithm:" + KeyManagerFactory.getDefaultAlgorithm());
            log.debug("TrustManagerFactory.getDefaultAlgorithm:" + TrustManagerFactory.getDefaultAlgorithm());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    
            log.debug("try to read File:"+keytorefname);
            KeyStore keystore = _readKeyStore(keystorefile,keystorepass,keytorefname);
            // The key store password also unlocks the private keys here, so a key protected by a
            // different password fails at this step.
            kmf.init(keystore, keystorepass.toCharArray());
            
            log.debug("try to read File:"+truststorefname);
            KeyStore certstore = certsfile == null ? null : _readKeyStore(certsfile,certsfilepass,truststorefname);

            // A null store makes the factory fall back to the platform default trust store.
            tmf.init(certstore);
            
            KeyManager[] kms = kmf.getKeyManagers();
            TrustManager[] tms = tmf.getTrustManagers();
                
                
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(kms, tms, new SecureRandom());
            sc.getSocketFactory().getDefaultCipherSuites();
            HttpsURLConnection.setDefaultSSLSocketFactory(
                      sc.getSocketFactory());

            log.debug("! Certificates successfully loaded !");
            return true;
            
        }
        catch (Exception e)
        {
           log.error(e);
        }
        return false;
    }
    
    /**
     * Returns an empty array, not null, for an empty name or a missing file, which setSSL reads as
     * no store. Otherwise the buffer is sized from File.length().
     */
    public byte[] readFile(String name) throws Exception
    {
        if (name == null || name.length() ==0)
        {
            return new byte[0];
        }
        File f  = new File(name);
        if (!f.exists()) 
        {
            System.out.println("Can't read File:"+name+" ! ");
            return new byte[0];
        }
        byte data[] = new byte[(int)f.length()];

        FileInputStream fin = new FileInputStream(f);
        fin.read(data);
        fin.close();
        return data;
    }

}
