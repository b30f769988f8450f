/*
 * Exchanges ExternalSystem configuration between servers over HTTP. A single background thread
 * waits for ConfigManager to report pending notifications, builds a <root> XML message of System
 * entries for each target URL, compresses it with gzip, Base64- and URL-encodes it, splits it
 * across TS0, TS1, ... request headers and sends it as a GET. On the receiving side, readHeader
 * joins those headers again and readMess undoes the encoding and parses the systems back into
 * ExternalSystem objects.
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import com.lanbelor.xds.srv.tools.STLTool;
import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DispatchCfgManager extends Thread
{
   private final static SysOut sysLog = SysOut.getInstance("XDS3");

   /**
    * Created lazily by getInstance; creating it also starts the background thread.
    */
   private static DispatchCfgManager instance = null;

   private Vector<String> notificationUrls = new Vector<String>();

   /**
    * Milliseconds the thread sleeps between polls of ConfigManager, 60 seconds by default.
    */
   protected long delay = 60000;

   private DispatchCfgManager()
   {
      start();
   }

   public static synchronized DispatchCfgManager getInstance()
   {
      if (instance != null)
      {
         return instance;
      }
      instance = new DispatchCfgManager();
      return instance;
   }

   @Override
   public void run()
   {
      while (true)
      {
         try
         {
            HashMap<String,Vector<ExternalSystem>> dH;
            // Keeps sleeping and polling until at least one URL has pending systems; each poll
            // waits a full delay first.
            do
            {
               Thread.sleep(delay);
               dH = ConfigManager.getInstance().getNotificationDetails();
            }
            while (dH.size() <= 0);

            // Opens a daemon log for this round; it is closed again after the round ends, whether
            // it succeeded or failed.
            STLTool.createDaemonLog("XDSCfg", "forwardCFG");
            Iterator<String> it = dH.keySet().iterator();
            while (it.hasNext())
            {
               String url = it.next();
               Vector<ExternalSystem> v = dH.get(url);
               StringBuffer systemMess = _createMess(v);
               String message = _zipMess(systemMess);
               try
               {
                  // A failed send to one URL is only logged at debug level, and the remaining URLs
                  // are still notified.
                  _notify(url, message);
               }
               catch (Exception e)
               {
                  sysLog.debug(e);
               }
            }
         }
         catch (InterruptedException e)
         {
            // An interrupt during sleep ends the thread for good.
            return;
         }
         catch (Exception e)
         {
            sysLog.error(e);
         }
         STLTool.closeLog();
      }
   }
   
   /**
    * Sends a single system to one URL at once, outside the polling loop; send errors are logged,
    * while message-building errors are thrown.
    */
   public void sendOneMess(String url, ExternalSystem ex) throws Exception
   {
      Vector<ExternalSystem> v = new Vector<ExternalSystem>();
      v.addElement(ex);
      StringBuffer systemMess = _createMess(v);
      String message = _zipMess(systemMess);
      try
      {
         _notify(url, message);
      }
      catch (Exception e)
      {
         sysLog.error(e);
      }
   }

   /**
    * Splits the encoded message into chunks of at most 20 characters. For example, a 45-character
    * message becomes TS0 (0-19), TS1 (20-39) and TS2 (40-44). Keys are numbered consecutively,
    * which readHeader relies on.
    */
   private void _notify(String url, String headerprop) throws Exception
   {
      sysLog.debug("notify:" + url);
      Properties mimeHM = new Properties();
      String tmp = headerprop;
      int maxlen = 20;
      int len = 0;
      int cnt = 0;
      int pos = 0;
      // split the message into header chunks TS0, TS1, ...
      do
      {
         len = ((tmp.length() - pos) > maxlen) ? maxlen : (tmp.length() - pos);
         mimeHM.put("TS" + (cnt++), tmp.substring(pos, pos + len));
         pos += len;
      }
      while (pos < tmp.length());
      _resend(new URL(url), mimeHM);
   }

   private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

   private DocumentBuilder builder = null;

   /**
    * Concatenates TS0, TS1, ... up to TS199 and stops at the first missing or empty header, so at
    * most 200 chunks, or 4000 characters, are recovered.
    */
   public String readHeader(HttpServletRequest req) throws Exception
   {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < 200; i++)
      {
         String tmp = req.getHeader("TS" + i);
         if (tmp == null || tmp.length() == 0)
            break;
         sb.append(tmp);
      }
      return sb.toString();
   }

   /**
    * Synchronized because it shares one DocumentBuilder across calls. Reverses _zipMess:
    * URL-decode, Base64-decode, gunzip, parse. An empty or null input, a document without a root
    * element, or one without System elements yields an empty vector.
    */
   public synchronized Vector<ExternalSystem> readMess(String str) throws Exception
   {
      Vector<ExternalSystem> v = new Vector<ExternalSystem>();
      if (str == null || str.length() == 0)
         return v;
      str = URLDecoder.decode(str);
      byte[]b=DatatypeConverter.parseBase64Binary(str);
      GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(b));
      // The builder is created on first use, after the factory features are set, since features
      // set later do not affect an existing builder.
      if (builder == null)
      {
         // reject DTDs and external entities in received messages
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         factory.setExpandEntityReferences(false);
         builder = factory.newDocumentBuilder();
      }
      Document doc = builder.parse(gis);
      NodeList nl = doc.getElementsByTagName("root");
      if (nl == null || nl.getLength() == 0)
         return v;
      nl = doc.getElementsByTagName("System");
      if (nl == null || nl.getLength() == 0)
         return v;
      int cnt = nl.getLength();
      for (int i = 0; i < cnt; i++)
      {
         Element e = (Element) nl.item(i);
         ExternalSystem system = ExternalSystem.readService(e);
         v.addElement(system);
      }
      return v;
   }

   /**
    * Wraps each system's parentless service XML in a single <root> element, the form readMess
    * expects.
    */
   private StringBuffer _createMess(Vector<ExternalSystem> v) throws Exception
   {
      sysLog.debug("++++++++++++++++++++++++++++++");
      sysLog.debug("_createMess:" + v);
      sysLog.debug("++++++++++++++++++++++++++++++");
      StringBuffer mess = new StringBuffer("<root>");
      Enumeration<ExternalSystem> en = v.elements();
      while (en.hasMoreElements())
      {
         ExternalSystem e = en.nextElement();
         String s = e.createServiceWithoutParent();
         mess.append(s);
      }
      mess.append("</root>");
      return mess;
   }

   /**
    * Encoding pipeline: UTF-8 bytes, gzip, Base64, then URL encoding so the text can travel in
    * header values.
    */
   private String _zipMess(StringBuffer mess) throws Exception
   {
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      GZIPOutputStream gzip=new GZIPOutputStream(out);
      gzip.write(mess.toString().getBytes("UTF-8"));
      gzip.close();
      String result=DatatypeConverter.printBase64Binary(out.toByteArray());
      return URLEncoder.encode(result);
   }

   /**
    * Issues a GET carrying the chunks as request headers and reads the whole response body. Only
    * 200 and 202 count as success; other codes raise an exception that includes the body. The
    * stream is closed and the connection disconnected in every case.
    */
   private void _resend(URL dest, Properties mimeHM) throws Exception
   {
      try
      {
         HttpURLConnection httpConnection = (HttpURLConnection) dest.openConnection();
         // set the stuff

         httpConnection.setRequestMethod("GET");
         httpConnection.setDoInput(true);
         httpConnection.setUseCaches(false);

         // setFollowRedirects is static and applies to every HttpURLConnection in the JVM, not
         // just this one.
         HttpURLConnection.setFollowRedirects(true);
         Iterator it = mimeHM.keySet().iterator();
         while (it.hasNext())
         {
            String key = (String) it.next();
            String value = (String) mimeHM.get(key);
            httpConnection.setRequestProperty(key, value);
         }

         // read the stuff
         InputStream result = null;
         try
         {
            // For status codes of 400 and above, getInputStream itself throws, so the check below
            // is reached only for other codes.
            result = httpConnection.getInputStream();

            int respCode = httpConnection.getResponseCode();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] result_buffer = new byte[16384];
            int bytes = 0;
            while ((bytes = result.read(result_buffer)) != -1)
            {
               out.write(result_buffer, 0, bytes);
            }
            if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED)
            {
               throw new Exception("Got HttpResponseCode:" + respCode + " ! " + new String(out.toByteArray()));
            }
         }
         finally
         {
            if (result != null)
               result.close();
            httpConnection.disconnect();
         }
      }
      catch (Exception e)
      {
         throw e;
      }
   }
}
