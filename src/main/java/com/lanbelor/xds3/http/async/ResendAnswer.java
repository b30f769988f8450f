/*
 * Posts a stored SOAP request to a destination URL over HTTP and turns the reply into a
 * SOAPMessage, then checks an ebXML registry reply for a success status. resend sends the request
 * with the given properties as headers, reads the whole reply, and hands the reply headers and
 * body to create. create rebuilds MIME headers and picks SOAP 1.2 or 1.1 from the Content-Type. It
 * returns null for very short bodies and for other content types. isRegistryResponseSuccess takes
 * create's result and returns null on success, or an error text built from the first
 * RegistryError.
 */
package com.lanbelor.xds3.http.async;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResendAnswer {
	private static final SysOut log = SysOut.getInstance("XDS3");

	/**
	 * Each entry of mimeHM becomes one request header, so keys and values must be Strings or the
	 * casts below fail. The reply is parsed only when the status is 200 or 202.
	 */
	public SOAPMessage resend(URL dest, Properties mimeHM, byte[] mess) throws Exception {

		ByteArrayOutputStream out = null;
		HttpURLConnection httpConnection = null;
		log.logRequestSoap(mess);
		try {
			httpConnection = (HttpURLConnection) dest.openConnection();
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setUseCaches(false);
			// setFollowRedirects is static in HttpURLConnection, so it applies to every connection
			// in the JVM, not just this one.
			HttpURLConnection.setFollowRedirects(true);

			Iterator it = mimeHM.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) mimeHM.get(key);
				httpConnection.setRequestProperty(key, value);
			}
			OutputStream os = httpConnection.getOutputStream();
			os.write(mess);
			// getInputStream sends the request and can throw for 4xx or 5xx replies, in which case
			// no body is read and out stays null.
			InputStream result = httpConnection.getInputStream();
			int respCode = httpConnection.getResponseCode();

			out = new ByteArrayOutputStream();
			byte[] result_buffer = new byte[16384];
			int bytes = 0;
			// Copies the reply in 16384-byte chunks until read returns -1 at end of stream.
			while ((bytes = result.read(result_buffer)) != -1) {
				out.write(result_buffer, 0, bytes);
			}
			byte[] respB = out.toByteArray();
			log.logResponseSoap(respB);
			// Only 200 and 202 pass; for example a 500 raises "Error got HttpResponseCode:500 ! ",
			// whose text ResendThread matches against its blocking and ignore lists.
			if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED) {
																			// oder
				// 202 OK
				throw new Exception("Error got HttpResponseCode:" + respCode + " ! ");
			}
			Map<String, List<String>> hmap = httpConnection.getHeaderFields();
			return create(hmap, respB);
		} catch (Exception e) {
			// Logs whatever part of the reply body was already read, then rethrows the same
			// exception; the finally block disconnects in both cases.
			if (out != null)
				log.error(new String(out.toByteArray()), e);
			throw e;
		} finally {
			if (httpConnection != null)
				httpConnection.disconnect();
		}
	}

	/*
	 * Mime-Messageheader muss folgende Information enthalten: Content-Type:
	 * application/soap+xml; action=\"urn:ihe:iti:2007:RegisterDocumentSet-b\"
	 * @return true, falls in der Version vom Mime-Message-Header SOAP 1.2
	 * angegeben ist
	 */

	private boolean _isSoapVersion12(MimeHeaders headers) throws Exception {
		// Only the first Content-Type value counts, tested case-insensitively as a substring:
		// "application/soap+xml; action=..." gives true, "text/xml; charset=UTF-8" gives false; a
		// missing header throws.
		String values[] = headers.getHeader("Content-Type");
		if (values == null || values.length == 0)
			throw new Exception("1) Can't find Mime-Header: Content-Type !");
		String ctS = values[0];
		if (ctS == null)
			throw new Exception("2) Can't find Mime-Header: Content-Type !");
		boolean is12 = ctS.toLowerCase().indexOf("application/soap+xml") != -1;
		log.debug("Content-Type:" + ctS + " is SOAP Version " + ((is12) ? "1.2" : "1.1"));
		return is12;
	}

	public SOAPMessage create(Map<String, List<String>> map, byte[] data) throws Exception {

		// Bodies under 10 bytes, such as an empty 202 reply, give null before any header is looked
		// at.
		if (data.length < 10)
			return null;

		MimeHeaders headers = new MimeHeaders();

		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			// HttpURLConnection reports the status line under a null key, so that entry is skipped
			// here and only real header names reach MimeHeaders.
			if (key == null || key.length() == 0)
				continue; // leere Key-Werte werden ignoriert

			List<String> list = map.get(key);
			for (Iterator<String> it2 = list.iterator(); it2.hasNext();) {
				String value = it2.next();
				log.debug("Header-Name:" + key + " value:" + value);
				headers.addHeader(key, value);
			}
		}

		// SOAP 1.1 replies (text/xml) are parsed as SOAP 1.1; other non-SOAP 1.2 replies give null.
		boolean is12 = _isSoapVersion12(headers);
		// getHeader cannot return null here because _isSoapVersion12 already threw when
		// Content-Type was missing.
		if (!is12 && headers.getHeader("Content-Type")[0].toLowerCase().indexOf("text/xml") == -1)
			return null;

		MessageFactory msgFactory = MessageFactory.newInstance(is12 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol");
		return msgFactory.createMessage(headers, new ByteArrayInputStream(data));
	}

	/**
	 * Searches RegistryResponse first, then AdhocQueryResponse. A status containing "Success",
	 * e.g. one ending in ":ResponseStatusType:Success", returns null. Otherwise it returns
	 * "ERROR:<errorCode>", then codeContext and location on separate lines. A null message or body
	 * raises an XDSException.
	 */
	public String isRegistryResponseSuccess(SOAPMessage mess) throws Exception {
		String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
		if (mess == null || mess.getSOAPBody() == null)
			throw new XDSException("Can't find Element RegistryResponse!", "XDSRepositoryMetadataError");
		else {
			NodeList nl = mess.getSOAPBody().getElementsByTagNameNS(nsp, "RegistryResponse");
			if (nl == null || nl.getLength() == 0) {
				// Hier wird ein RegistryError-Objekt in
				// AdhocQueryResponse-Element erwartet
				nl = mess.getSOAPBody().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0",
						"AdhocQueryResponse");
			}
			if (nl == null || nl.getLength() == 0) {
				// Writes the whole message to standard output before failing, so the unexpected
				// reply is visible.
				mess.writeTo(System.out);
				throw new Exception("isResponseSuccess: Can't find Element RegistryResponse or  AdhocQueryResponse !");
			} else {
				Element el = (Element) nl.item(0);
				String stat = el.getAttribute("status");
				if (stat.indexOf("Success") != -1)
					return null;
				// Searches the whole body, not only below the element found above, and uses only
				// the first RegistryError.
				nl = mess.getSOAPBody().getElementsByTagNameNS(nsp, "RegistryError");
				if (nl != null && nl.getLength() != 0) {

					el = (Element) nl.item(0);

					String codeContext = el.getAttribute("codeContext");
					String errorCode = el.getAttribute("errorCode");
					String location = el.getAttribute("location");

					return ("ERROR:" + errorCode + "\n" + "codeContext:" + codeContext + "\n" + "location:" + location);
				} else {
					mess.writeTo(System.out);
					throw new Exception("Can't find Element RegistryResponse!");
				}
			}
		}
	}

}
