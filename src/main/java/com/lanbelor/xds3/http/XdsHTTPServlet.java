/*
 * Turns servlet calls into calls of the subclass hooks declared here. A POST goes from _doHTTPPost
 * to _handleSOAPRequest, which caches the body and lets _readRequest fill SOAPRequestData. It then
 * either runs invokeMess and writes the reply through _send, or answers 202 and leaves the
 * processing to an AsyncReply thread. Both paths normally end in _finishRequest, which feeds the
 * message and error lists, the error mail, the statistics and the trace files. The object returned
 * by _startNewRequest is handed to every later hook of the same request. _doHTTPInit must run
 * first, because it creates the two message factories that _readRequest and _createFault pick
 * from.
 */
package com.lanbelor.xds3.http;

import com.lanbelor.xds.srv.tools.STLTool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.async.ResendAnswer;
import com.lanbelor.xds3.http.async.SQLResendHandl;
import com.lanbelor.xds3.http.cache.CacheFactory;
import com.lanbelor.xds3.http.cache.CacheUtil;
import com.lanbelor.xds3.http.error.ErrorContainer;
import com.lanbelor.xds3.http.error.ErrorSender;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.statistic.XDSStatistic;
import com.lanbelor.xds3.srv.base.dispatch.DispatchTool;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.dispatch.cfg.HTMLInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the SOAP servlets. POST: reads the SOAP 1.1/1.2 or MTOM request with its WS-Addressing
 * headers into SOAPRequestData, hands it to invokeMess and writes the reply, or answers 202 and
 * sends the reply to a non-anonymous ReplyTo address. GET: WSDL/XSD files, the subclass's
 * look-ups, else a status page (parameter cmd=reinit|start|stop runs that admin command first).
 * DELETE: database admin mode from parameter mode (dropdb, createdb, initdb). Every SOAP request
 * goes into the message list (failures also into the error list and the error mail), successful
 * ones into the statistics, and into trace files when tracing is configured.
 */
public abstract class XdsHTTPServlet extends HTTPtool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	/**
	 * WS-Addressing 1.0 namespace. Request headers are read only when they are in it, and fault
	 * replies are written with it.
	 */
	private static final String WSA = "http://www.w3.org/2005/08/addressing";

	/** Servlet name from _getServletName() (e.g. "XDSServer"); selects the WSDL served. */
	protected String ServletName = null;
	/** Short id of this host, part of the codeContext of error responses. */
	protected String HW = null;
	/**
	 * Created in _doHTTPInit and shared by all requests; _readRequest and _createFault choose
	 * between them by data.isSoap12.
	 */
	protected MessageFactory msgFactory_11 = null;
	protected MessageFactory msgFactory_12 = null;

	protected abstract void _initSOAPServlet() throws ServletException;

	protected abstract boolean _isWSDLFile(String ServletName, HttpServletRequest req, HttpServletResponse resp) throws Exception;

	/**
	 * Processes the request; errors while processing become an error reply. Throws only before its
	 * own error handling starts (e.g. empty body, unknown namespace).
	 */
	protected abstract SOAPResultData invokeMess(SOAPRequestData requestData, Object userarg) throws Exception;

	protected abstract String _getMailSrv(String requestURL);

	protected abstract String _getMailUser(String requestURL);

	protected abstract String _getMailPwd(String requestURL);

	protected abstract String _getMailAddress(String requestURL);

	/**
	 * When this returns true, an MTOM request gets useXOP false, just as if the noxop parameter
	 * were present.
	 */
	protected abstract boolean _onlyMtomWithoutXop(Object userarg) throws IOException;

	/**
	 * Only a true result here together with an Accept header naming application/fastinfoset sets
	 * allowFastinfoset.
	 */
	protected abstract boolean _acceptFastinfoset(String requestURL) throws IOException;

	/** Starts a request for the URL; the result is the userarg of every later call. */
	protected abstract Object _startNewRequest(String requestURL) throws IOException;

	/**
	 * Called on the failure paths of POST, the async thread, GET and DELETE, and only when a
	 * userarg exists.
	 */
	protected abstract void _stopFailedRequest(Object userarg, Exception e);

	protected abstract void _stopSuccessRequest(Object userarg) throws IOException;

	/**
	 * Supplies the path recorded in the message and error lists; without a userarg the raw request
	 * URL is used instead.
	 */
	protected abstract String _getServletPathFrom(Object userarg);

	protected abstract void _stopServer(String requestURL) throws IOException;

	protected abstract void _startServer(String requestURL) throws IOException;

	protected abstract void _reinit(String requestURL) throws IOException;

	/**
	 * Decides per request URL whether _tracePrefix runs and whether trace files are written.
	 */
	protected abstract boolean _isTraceActive(String requestURL) throws IOException;

	protected abstract String _getServletName() throws ServletException;

	/**
	 * Supplies the name recorded in the lists; without a userarg the ServletName field is used
	 * instead.
	 */
	protected abstract String _getServletName(Object userarg) throws IOException;

	protected abstract String _getServletVersion() throws ServletException;

	/**
	 * mode is the raw "mode" parameter of the DELETE and may be null.
	 */
	protected abstract void _doDeleteSOAPRequest(String mode, Object userarg) throws Exception;

	/** Returns false when the GET was not for the subclass. */
	protected abstract boolean _handlHttpGet(HttpServletRequest req, HttpServletResponse resp, Object userarg) throws Exception;

	/**
	 * Turns a non-anonymous ReplyTo address into a URL; if it throws, _readRequest fails and the
	 * request is answered with a fault.
	 */
	protected abstract URL _createURL(String url, Object userarg) throws Exception;

	protected void _doHTTPInit() throws ServletException {
		// ServletName, HW and the factories are set before _initSOAPServlet runs, so the subclass
		// init can use them.
		ServletName = _getServletName();
		HW = HTMLInfo.getHardwareKey();
		try {
			msgFactory_11 = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
			msgFactory_12 = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
		} catch (SOAPException e) {
			// A missing SAAJ provider stops the servlet from starting instead of failing on each
			// later request.
			throw new ServletException("unable to create MessageFactory", e);
		}
		_initSOAPServlet();
	}

	protected void _doHTTPPost(HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		MimeHeaders headers = new MimeHeaders();
		for (Enumeration<String> en = req.getHeaderNames(); en.hasMoreElements();) {
			String name = en.nextElement();
			// Content-Length is left out of the headers handed to the SAAJ message; the body
			// length goes separately as req.getContentLength().
			if (!"content-length".equalsIgnoreCase(name)) {
				for (Enumeration<String> values = req.getHeaders(name); values.hasMoreElements();) {
					headers.addHeader(name, values.nextElement());
				}
			}
		}
		// Adapter so that _handleSOAPRequest writes only through this interface. printResult has
		// nothing to do here, because the servlet container sends the response.
		myHttpServletResponseIF r = new myHttpServletResponseIF() {
			public void setStatus(int sc) {
				resp.setStatus(sc);
			}

			public void setHeader(String name, String value) {
				resp.setHeader(name, value);
			}

			public OutputStream getOutputStream() throws IOException {
				return resp.getOutputStream();
			}

			public void printResult() {
			}
		};
		// getContentLength() is -1 when the length is unknown. Only whether noxop is null matters
		// later, not its value.
		_handleSOAPRequest(req.getInputStream(), req.getContentLength(), headers, req.getRequestURL().toString(),
			req.getScheme(), req.getRemoteAddr(), req.getServerName(), req.getParameter("noxop"), r);
	}

	/**
	 * One SOAP request: in is the body (size bytes, or -1), reqNode the client address, node this
	 * server's name; noxop non-null asks for retrieved documents inline instead of as XOP parts.
	 */
	protected void _handleSOAPRequest(InputStream in, int size, MimeHeaders headers, String requestUrl, String scheme,
		String reqNode, String node, String noxop, myHttpServletResponseIF resp) {
		// Milliseconds kept as a double; the date formats cast it back to long, and _finishRequest
		// takes the duration as the difference.
		double starttime = System.currentTimeMillis();
		SOAPRequestData data = new SOAPRequestData();
		data.scheme = scheme;
		data.reqNode = reqNode;
		Object userarg = null;
		CacheUtil cache = null;
		boolean isTrace = false;
		SOAPResultData reply = null;
		Exception error = null;
		try {
			try {
				userarg = _startNewRequest(requestUrl);
				isTrace = _isTraceActive(requestUrl);
				// The body is cached so it can be read again: once by createMessage, and again by
				// _writeTrace when it copies the request file. The finally block deletes the
				// cache.
				cache = new CacheFactory().getCache(in, size);
				InputStream cacheIS = cache.getInputStream();
				_readRequest(data, headers, cacheIS, requestUrl, noxop, userarg);
				// With a ReplyTo address the client gets 202 at once. The AsyncReply thread takes
				// over the cache, so cache is nulled to keep the finally block from deleting it,
				// and the thread deletes it itself.
				if (data.asyncReplyURL != null) {
					resp.setStatus(HttpServletResponse.SC_ACCEPTED);
					new AsyncReply(data, cache, headers, cacheIS, starttime, isTrace, userarg, requestUrl, node).start();
					cache = null;
					return;
				}
				reply = invokeMess(data, userarg);
			} catch (Exception e) {
				sysLog.error(e);
				error = e;
				if (userarg != null) {
					_stopFailedRequest(userarg, e);
				}
				reply = _createFault(data, e);
			}
			// The prefix is taken after processing, so the MessageID parsed from the request is
			// part of the file names; when parsing failed it becomes "unknown".
			String trace = isTrace ? _tracePrefix(data, starttime) : null;
			try {
				// Any reply whose body holds a fault gets 500, including faults that invokeMess
				// built itself; everything else gets 200.
				resp.setStatus(reply.response.getSOAPBody().hasFault() ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK);
				for (Iterator it = reply.response.getMimeHeaders().getAllHeaders(); it.hasNext();) {
					MimeHeader h = (MimeHeader) it.next();
					// Content-Length is not copied, because _writeReply may splice responseB into
					// the body and the length of reply.response alone would not match.
					if (!"Content-Length".equalsIgnoreCase(h.getName()) && !"Accept".equalsIgnoreCase(h.getName())) {
						resp.setHeader(h.getName(), h.getValue());
					}
				}
				_send(reply, resp.getOutputStream(), trace);
			} catch (Exception e) {
				sysLog.error(e);
				error = e;
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			_finishRequest(data, userarg, headers, cache, requestUrl, node, starttime, trace, reply, error);
		} catch (Exception e) {
			sysLog.error(e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Deletes the body cache on every synchronous path; it is null here after a hand-off
			// to AsyncReply.
			_deleteCache(cache);
		}
	}

	/**
	 * Reply of a WS-Addressing request with a non-anonymous ReplyTo: processed after the 202 and
	 * posted to the ReplyTo address; if that fails, stored for the resend thread.
	 */
	private class AsyncReply extends AsyncThread {
		private String requestUrl;
		private String node;

		AsyncReply(SOAPRequestData data, CacheUtil cache, MimeHeaders headers, InputStream cacheIS, double starttime,
			boolean isTrace, Object userarg, String requestUrl, String node) {
			super(data, cache, headers, cacheIS, starttime, isTrace, userarg);
			this.requestUrl = requestUrl;
			this.node = node;
		}

		public void run() {
			SOAPResultData reply = null;
			Exception error = null;
			String trace = null;
			try {
				// Collects this thread's SysOut lines in a block named after the request
				// MessageID. A failure to open it only costs the grouping, and STLTool.closeLog at
				// the end writes the block out.
				STLTool.createDaemonLog("XDSAsync", "reply_" + data.getSOAPMessageID());
			} catch (Exception e) {
				sysLog.error(e);
			}
			try {
				try {
					reply = invokeMess(data, userarg);
				} catch (Exception e) {
					sysLog.error(e);
					error = e;
					_stopFailedRequest(userarg, e);
					reply = _createFault(data, e);
				}
				trace = isTrace ? _tracePrefix(data, starttime) : null;
				// The whole reply is buffered in memory so the same bytes can be posted now or
				// stored for a later resend.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				_send(reply, bout, trace);
				Properties mimeHM = new DispatchTool().getMimeHeader(reply.response);
				try {
					new ResendAnswer().resend(data.asyncReplyURL, mimeHM, bout.toByteArray());
				} catch (Exception e) {
					// When the post fails, the reply is kept with its URL and MIME headers under
					// the request MessageID. _stopSuccessRequest is called only on this branch,
					// after the store.
					sysLog.error("async reply to " + data.asyncReplyURL + " failed, stored for resend: " + e.getMessage());
					new SQLResendHandl(userarg).insert(data.getSOAPMessageID(), data.asyncReplyURL, mimeHM, bout.toByteArray());
					_stopSuccessRequest(userarg);
				}
			} catch (Exception e) {
				sysLog.error(e);
				error = e;
				_stopFailedRequest(userarg, e);
			}
			// The clean-up runs outside a finally, but _finishRequest and _deleteCache catch their
			// own exceptions, so the cache is deleted and the log closed on every path that
			// reaches this point.
			_finishRequest(data, userarg, headers, cache, requestUrl, node, starttime, trace, reply, error);
			_deleteCache(cache);
			STLTool.closeLog();
		}
	}

	/** Fills data from the request: SOAP version, MTOM, the message and its WS-Addressing headers. */
	private void _readRequest(SOAPRequestData data, MimeHeaders headers, InputStream in, String requestUrl, String noxop, Object userarg) throws Exception {
		String[] ct = headers.getHeader("Content-Type");
		// Only the first Content-Type value counts, lower-cased for the substring tests below.
		String type = (ct == null || ct.length == 0) ? "" : ct[0].toLowerCase();
		// Matches anywhere in the header. For example, "multipart/related;
		// type=\"application/xop+xml\"; start-info=\"application/soap+xml\"" sets both isSoap12
		// and isMtom.
		data.isSoap12 = type.indexOf("application/soap+xml") != -1;
		data.isMtom = type.indexOf("multipart/related") != -1 && type.indexOf("application/xop+xml") != -1;
		// XOP output needs an MTOM request, no noxop parameter, and a subclass that does not force
		// plain MTOM.
		data.useXOP = data.isMtom && noxop == null && !_onlyMtomWithoutXop(userarg);
		String[] accept = headers.getHeader("Accept");
		// Only the first Accept value is checked.
		data.allowFastinfoset = _acceptFastinfoset(requestUrl) && accept != null && accept[0].toLowerCase().indexOf("application/fastinfoset") != -1;
		data.servletPath = requestUrl;
		if (userarg instanceof IdentC) {
			data.tianiTransactionID = ((IdentC) userarg).getTransactionID();
		}
		data.setSubscribeID(IdentC.getDSubID(requestUrl));
		// The message is parsed from the cached stream with the copied request headers, which
		// supply the MIME boundary for MTOM.
		data.msg = (data.isSoap12 ? msgFactory_12 : msgFactory_11).createMessage(headers, in);
		SOAPHeader header = data.msg.getSOAPHeader();
		// A message without a SOAP header leaves the iterator null, and the loop is skipped.
		for (Iterator it = header == null ? null : header.getChildElements(); it != null && it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof SOAPElement)) {
				continue;
			}
			SOAPElement e = (SOAPElement) o;
			String name = e.getLocalName();
			// spiritUserInfo is matched by local name in any namespace, before the WS-Addressing
			// namespace filter is applied.
			if ("spiritUserInfo".equals(name)) {
				data.spiritElem = e;
			} else if (!WSA.equals(e.getNamespaceURI())) {
				continue;
			} else if ("Action".equals(name)) {
				data.setRequestAction(e.getTextContent().trim());
			} else if ("MessageID".equals(name)) {
				data.setSOAPMessageID(e.getTextContent().trim());
			} else if ("ReplyTo".equals(name)) {
				NodeList nl = e.getElementsByTagNameNS(WSA, "Address");
				String address = nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
				// ReplyTo addresses ending in /anonymous or /none keep the request synchronous,
				// because asyncReplyURL stays null.
				if (address != null && !address.endsWith("/anonymous") && !address.endsWith("/none")) {
					data.asyncReplyURL = _createURL(address, userarg);
				}
			}
		}
		// home of the submitted objects before this node sets its own: _doFinished tells by it where a submission came from
		NodeList list = data.msg.getSOAPBody().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
		// Only the first RegistryObjectList is scanned. getAttribute returns "" for a missing
		// home, and when several children carry one, the last one wins.
		for (Node n = list.getLength() == 0 ? null : list.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getAttribute("home").length() > 0) {
				data.oldHome = ((Element) n).getAttribute("home");
			}
		}
		// Derived after the loop, because the Action header may come after the other headers.
		data.setResponseAction(_getResponseAction(data.getRequestAction()));
	}

	/** Response action for a request action (WS-Addressing actions of IHE, DSUB and this server). */
	private static String _getResponseAction(String action) {
		// The checks run in order, so the specific mappings win over the generic ones. For
		// example, "xRequest" becomes "xResponse", and "urn:ihe:iti:2007:RegistryStoredQuery"
		// becomes "urn:ihe:iti:2007:RegistryStoredQueryResponse". A null or empty action is
		// returned as it is.
		if (action == null || action.length() == 0) {
			return action;
		} else if ("urn:spirit:2012:SaveDocumentSet".equals(action) || "urn:spirit:2012:RegisterDocumentSet".equals(action)) {
			return action + "-bResponse";
		} else if ("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(action)) {
			return "urn:ihe:iti:2010:RegisterOnDemandDocumentResponse";
		} else if (action.startsWith("urn:hl7-org:v3:PRPA_IN")) {
			return "urn:hl7-org:v3:MCCI_IN000002UV01";
		} else if (action.endsWith("Request")) {
			return action.substring(0, action.length() - "Request".length()) + "Response";
		}
		return action + "Response";
	}

	/** SOAP fault (client error) for a request that invokeMess could not take. */
	private SOAPResultData _createFault(SOAPRequestData data, Exception e) throws SOAPException {
		SOAPResultData reply = new SOAPResultData();
		reply.isFailed = true;
		reply.requestSOAPMessID = data.getSOAPMessageID();
		// The fault uses the SOAP version detected from the request.
		reply.response = (data.isSoap12 ? msgFactory_12 : msgFactory_11).createMessage();
		SOAPHeader header = reply.response.getSOAPHeader();
		header.addChildElement("Action", "wsa", WSA).addTextNode(WSA + "/soap/fault");
		if (data.getSOAPMessageID() != null) {
			header.addChildElement("RelatesTo", "wsa", WSA).addTextNode(data.getSOAPMessageID());
		}
		// Same client-side fault in both versions: Sender for SOAP 1.2 and Client for SOAP 1.1.
		QName code = data.isSoap12 ? SOAPConstants.SOAP_SENDER_FAULT : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client");
		reply.response.getSOAPBody().addFault(code, e.getMessage() == null ? e.toString() : e.getMessage());
		// Updates the MIME headers, such as Content-Type, before _handleSOAPRequest copies them to
		// the HTTP response.
		reply.response.saveChanges();
		return reply;
	}

	/** Writes the reply to out (and to the trace file traceprefix+"response.txt"); sets messageSize. */
	private void _send(SOAPResultData reply, OutputStream out, String traceprefix) throws Exception {
		// The trace file is created before any byte is written, so after a failed write it may
		// exist only in part; _writeTrace tells by its existence whether to list it.
		final FileOutputStream fout = traceprefix == null ? null : new FileOutputStream(traceprefix + "response.txt");
		final OutputStream target = out;
		try {
			// Tee stream: each write goes to the client first, then to the trace file.
			// LenOutputStream counts the bytes for messageSize.
			LenOutputStream lout = new LenOutputStream(fout == null ? out : new OutputStream() {
				public void write(int b) throws IOException {
					target.write(b);
					fout.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					target.write(b, off, len);
					fout.write(b, off, len);
				}
			});
			_writeReply(reply, lout);
			lout.flush();
			reply.messageSize = (int) lout.size();
		} finally {
			if (fout != null) {
				fout.close();
			}
		}
		// The client stream is flushed only after the trace file has been closed.
		out.flush();
	}

	/**
	 * Serialises the reply. With responseB the Body of reply.response is empty and responseB (the
	 * body XML) is written inside it.
	 */
	private void _writeReply(SOAPResultData reply, OutputStream out) throws Exception {
		if (reply.responseB == null) {
			reply.response.writeTo(out);
			return;
		}
		// The envelope is buffered so responseB can be spliced into its Body element.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		reply.response.writeTo(bout);
		byte[] b = bout.toByteArray();
		// one char per byte, so string indexes are byte offsets
		String s = new String(b, "ISO-8859-1");
		String prefix = reply.response.getSOAPBody().getPrefix();
		// For example, prefix "soapenv" gives tag "soapenv:Body", and end is the first '>' after
		// "<soapenv:Body".
		String tag = (prefix == null || prefix.length() == 0) ? "Body" : prefix + ":Body";
		int end = s.indexOf('>', s.indexOf("<" + tag));
		// A self-closing Body is opened up. For example, "...<S:Body/></S:Envelope>" is written as
		// "...<S:Body>" + responseB + "</S:Body></S:Envelope>".
		if (s.charAt(end - 1) == '/') {
			out.write(b, 0, end - 1);
			out.write('>');
			out.write(reply.responseB);
			out.write(("</" + tag + ">").getBytes("ISO-8859-1"));
			out.write(b, end + 1, b.length - end - 1);
		} else {
			// For a Body written with a closing tag, responseB is inserted just before "</tag".
			int close = s.indexOf("</" + tag, end);
			out.write(b, 0, close);
			out.write(reply.responseB);
			out.write(b, close, b.length - close);
		}
	}

	/**
	 * After the reply: message list (and error list, error mail on failure), statistics on success,
	 * trace files (trace is the file prefix, null when tracing is off).
	 */
	private void _finishRequest(SOAPRequestData data, Object userarg, MimeHeaders headers, CacheUtil cache, String requestUrl,
		String node, double starttime, String trace, SOAPResultData reply, Exception error) {
		try {
			double ms = System.currentTimeMillis() - starttime;
			// A request counts as failed when an exception was recorded, when there is no reply,
			// or when the reply is flagged as failed.
			boolean failed = error != null || reply == null || reply.isFailed;
			String action = data.getRequestAction();
			String name = userarg == null ? ServletName : _getServletName(userarg);
			String path = userarg == null ? requestUrl : _getServletPathFrom(userarg);
			String message = failed ? _getErrorText(reply, error) : "Success";
			// Same format and start time as _tracePrefix, so the list entry matches the trace file
			// names.
			String time = new SimpleDateFormat("HH_mm_ss_SSS").format(new Date((long) starttime));
			// The directory is recorded only when tracing is on; otherwise the list entry gets "".
			String dir = trace == null ? "" : _traceDir(data, starttime);
			ErrorContainer.addMessage(dir, time, node, data.getSOAPMessageID(), name, path, data.reqNode, message, action);
			if (failed) {
				ErrorContainer.addError(dir, time, node, data.getSOAPMessageID(), name, path, data.reqNode, message, action);
			}
			// Without tracing all four names stay null, and the mail below is still sent, just
			// without attachments.
			String[] files = new String[4];
			if (trace != null) {
				files = _writeTrace(trace, headers, cache, data.scheme, failed, error, message);
				MEMtrace.printMemory();
			}
			String mailSrv = _getMailSrv(requestUrl);
			String mailTo = _getMailAddress(requestUrl);
			// Mail goes out only for failures, and only when both the server and the address are
			// non-empty; the address is used as both sender and recipient.
			if (failed && mailSrv != null && mailSrv.length() > 0 && mailTo != null && mailTo.length() > 0) {
				// Whitespace runs are collapsed to one space and the subject is cut to 200
				// characters, so a multi-line message becomes a single subject line.
				String subject = ("XDS error " + name + "@" + node + " " + action + ": " + message).replaceAll("\\s+", " ");
				new ErrorSender().sendNotification(mailSrv, _getMailUser(requestUrl), _getMailPwd(requestUrl), mailTo, mailTo,
					subject.length() > 200 ? subject.substring(0, 200) : subject, files[0], files[1], files[2], files[3], _getServletVersion());
			}
			if (!failed) {
				// Reached only when the request did not fail, so reply is non-null here.
				new XDSStatistic(userarg).createStatistic(data.idMap, data.getRequestElement().getOwnerDocument(), action, data.reqNode, ms,
					reply.numdocs, reply.numassoc, reply.numrp);
			}
			// -1 bytes means there was no reply at all.
			sysLog.info(action + " from " + data.reqNode + (failed ? " failed: " + message : " done") + " in " + ms + " ms, " + (reply == null ? -1 : reply.messageSize) + " bytes");
		} catch (Exception e) {
			// Any failure here is only logged, because the reply has already been sent.
			sysLog.error(e);
		}
	}

	private String _getErrorText(SOAPResultData reply, Exception error) {
		if (error != null) {
			// String.valueOf turns an exception without a message into "null".
			return String.valueOf(error.getMessage());
		}
		try {
			SOAPBody body = reply.response.getSOAPBody();
			NodeList nl = body.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryError");
			if (nl.getLength() > 0) {
				Element e = (Element) nl.item(0);
				// The first RegistryError gives "errorCode: codeContext". Without one, the whole
				// body text is used, for example the fault string.
				return e.getAttribute("errorCode") + ": " + e.getAttribute("codeContext");
			}
			return body.getTextContent().trim();
		} catch (Exception e) {
			// Also covers a null reply, because the NullPointerException is caught here.
			return "Failed";
		}
	}

	/** Trace folder of a request: &lt;log dir&gt;/XDS/&lt;yyyyMMdd&gt;/&lt;client address&gt;. */
	private String _traceDir(SOAPRequestData data, double starttime) {
		// The JBoss log directory is used first, then xdsLogDir, then "logs".
		String log = System.getProperty("jboss.server.log.dir", System.getProperty("xdsLogDir", "logs"));
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date((long) starttime));
		// Colons become dots so IPv6 client addresses can serve as folder names, for example
		// "0:0:0:0:0:0:0:1" becomes "0.0.0.0.0.0.0.1". A null address becomes "null".
		return log + File.separator + "XDS" + File.separator + day + File.separator + String.valueOf(data.reqNode).replace(':', '.');
	}

	/** Creates the trace folder; returns the file prefix &lt;dir&gt;/&lt;MessageID&gt;_&lt;HH_mm_ss_SSS&gt;. */
	private String _tracePrefix(SOAPRequestData data, double starttime) {
		String dir = _traceDir(data, starttime);
		new File(dir).mkdirs();
		String id = data.getSOAPMessageID() == null ? "unknown" : data.getSOAPMessageID().replaceFirst("^urn:uuid:", "");
		// For example, MessageID "urn:uuid:ab12" at 14:03:07.250 gives the prefix
		// "ab12_14_03_07_250". The file names are appended without a separator, as in
		// "ab12_14_03_07_250response.txt".
		return dir + File.separator + id.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + new SimpleDateFormat("HH_mm_ss_SSS").format(new Date((long) starttime));
	}

	/** Writes header, request and, on failure, exception file; returns {exception, header, request, response} file names. */
	private String[] _writeTrace(String prefix, MimeHeaders headers, CacheUtil cache, String scheme, boolean failed, Exception error, String message) {
		String[] files = new String[4];
		try {
			// The header file name carries the servlet name, the scheme and the outcome.
			files[1] = prefix + "header_" + ServletName + "_" + scheme + "_" + (failed ? "Failed" : "Success") + ".txt";
			Properties p = new Properties();
			for (Iterator it = headers.getAllHeaders(); it.hasNext();) {
				MimeHeader h = (MimeHeader) it.next();
				// Repeated header names are joined with commas, because Properties holds one value
				// per key.
				p.setProperty(h.getName(), p.containsKey(h.getName()) ? p.getProperty(h.getName()) + "," + h.getValue() : h.getValue());
			}
			FileOutputStream out = new FileOutputStream(files[1]);
			try {
				p.storeToXML(out, null);
			} finally {
				out.close();
			}
			// The cache is null only when creating it failed, and then no request file is written.
			if (cache != null) {
				files[2] = prefix + "request.txt";
				out = new FileOutputStream(files[2]);
				try {
					cache.copy(out);
				} finally {
					out.close();
				}
			}
			files[3] = new File(prefix + "response.txt").exists() ? prefix + "response.txt" : null;
			if (failed) {
				// The exception file holds the stack trace, or the error text read from the reply
				// when no exception was thrown.
				files[0] = prefix + "exception.txt";
				PrintWriter pw = new PrintWriter(files[0], "UTF-8");
				try {
					if (error != null) {
						error.printStackTrace(pw);
					} else {
						pw.println(message);
					}
				} finally {
					pw.close();
				}
			}
		} catch (Exception e) {
			// On a failure the array keeps the names filled so far; later entries stay null.
			sysLog.error(e);
		}
		return files;
	}

	private void _deleteCache(CacheUtil cache) {
		try {
			if (cache != null) {
				cache.deleteCache();
			}
		} catch (Exception e) {
			sysLog.error(e);
		}
	}

	protected void _doHTTPGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String url = req.getRequestURL().toString();
		Object userarg = null;
		try {
			try {
				// An IOException here, for a URL outside every url-pattern, is tolerated: userarg
				// stays null and the GET is still served.
				userarg = _startNewRequest(url);
			} catch (IOException e) {
				sysLog.debug("GET without url-pattern: " + e.getMessage());
			}
			// WSDL and XSD files are tried first, then the subclass, and the status page only when
			// neither answered.
			if (!_isWSDLFile(ServletName, req, resp) && !_handlHttpGet(req, resp, userarg)) {
				_writeStatusPage(req, resp, url);
			}
			if (userarg != null) {
				_stopSuccessRequest(userarg);
			}
		} catch (Exception e) {
			sysLog.error(e);
			if (userarg != null) {
				_stopFailedRequest(userarg, e);
			}
			// Sent as plain text only if nothing has been committed yet.
			_sendText(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}

	/** Status page: configuration (of this url-pattern, or all), error and message lists, memory. */
	private void _writeStatusPage(HttpServletRequest req, HttpServletResponse resp, String url) throws Exception {
		String cmd = req.getParameter("cmd");
		// The admin command runs before the page is written. An unknown cmd runs nothing, but the
		// page still reports it as done.
		if ("reinit".equals(cmd)) {
			_reinit(url);
		} else if ("start".equals(cmd)) {
			_startServer(url);
		} else if ("stop".equals(cmd)) {
			_stopServer(url);
		}
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html><head><title>" + ServletName + "</title></head><body>");
		if (cmd != null) {
			out.println("<p>" + _escape(cmd) + " done</p>");
		}
		ConfigManager.getInstance().dumpHTML(out, url);
		// The lists are XML text, so they are escaped to show as text inside the pre element.
		out.println("<h1>Errors</h1><pre>" + _escape(ErrorContainer.getErrorXML()) + "</pre>");
		out.println("<h1>Last messages</h1><pre>" + _escape(ErrorContainer.getLastMessageXML()) + "</pre>");
		out.println("<h1>Memory</h1>" + MEMtrace.toHTML());
		out.println("</body></html>");
		out.flush();
	}

	private static String _escape(String s) {
		// "&" is replaced first; otherwise the "&" of the entities added afterwards would be
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void _sendText(HttpServletResponse resp, int status, String text) throws IOException {
		// Once the response is committed its status can no longer change, so nothing is written;
		// otherwise reset drops any buffered partial output.
		if (resp.isCommitted()) {
			return;
		}
		resp.reset();
		resp.setStatus(status);
		resp.setContentType("text/plain; charset=UTF-8");
		resp.getWriter().println(text);
	}

	protected void _doHTTPDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String mode = req.getParameter("mode");
		Object userarg = null;
		try {
			userarg = _startNewRequest(req.getRequestURL().toString());
			_doDeleteSOAPRequest(mode, userarg);
			_stopSuccessRequest(userarg);
			// The reply echoes the mode, for example "initdb done", or "null done" when no mode
			// was given.
			_sendText(resp, HttpServletResponse.SC_OK, mode + " done");
		} catch (Exception e) {
			sysLog.error(e);
			if (userarg != null) {
				_stopFailedRequest(userarg, e);
			}
			_sendText(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}
}
