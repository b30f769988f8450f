/*
 * Compiles the XML schemas of each message type once and lends out schema Validators from a pool
 * per type. checkoutValidatorFor pops a pooled validator or builds a new one from the cached
 * Schema, and checkinValidatorFor resets it and pushes it back, so a caller pairs each checkout
 * with a checkin under the same type name. The pool and the schema cache are static and shared by
 * all threads; the pool is guarded by locking on the map and the cache by the class lock. Imports
 * inside the schemas are resolved by file name against the classpath schema folder.
 */
package com.lanbelor.xds3.srv.base.verify;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Pool of schema Validators per message type: "WSDL" (xds-b requests, IHEXDS.xsd), "V3" (ebRS 3.0
 * requests, lcm.xsd and query.xsd) and "SUBSCRIBE" (WS-BaseNotification, dsub/sub1.xsd). The
 * schemas are the files WSDLFileHandler serves (com/lanbelor/xds3/srv/base/wsdl/); they are loaded
 * on the first checkout, i.e. only when XSD request verification is on.
 */
public class VerificationHandler {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private static final String WSDL_DIR = "com/lanbelor/xds3/srv/base/wsdl/";
	/**
	 * Compiled schema per message type name, filled on first use and kept for the life of the
	 * class.
	 */
	private static final HashMap<String, Schema> schemas = new HashMap<String, Schema>();
	/**
	 * Idle validators per message type name; a Stack grows with every checkin and has no upper
	 * bound.
	 */
	private static final HashMap<String, Stack<Validator>> pool = new HashMap<String, Stack<Validator>>();

	/**
	 * Resolves every schemaLocation (relative, "../xml.xsd" or "REPLACE_WITH_URL?rim.xsd") by its
	 * file name against the schema folder.
	 */
	private static final LSResourceResolver RESOLVER = new LSResourceResolver() {
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			if (systemId == null) {
				return null;
			}
			// The name is the text after the last '/' or '?': "../xml.xsd" gives "xml.xsd",
			// "REPLACE_WITH_URL?rim.xsd" gives "rim.xsd", and "rim.xsd" gives max(-1,-1)+1 = 0, so
			// the whole string.
			String name = systemId.substring(Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('?')) + 1);
			URL u = VerificationHandler.class.getClassLoader().getResource(WSDL_DIR + "schema/" + name);
			// Returning null lets the SchemaFactory resolve the systemId itself.
			if (u == null) {
				return null;
			}
			try {
				LSInput in = ((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()).createLSInput();
				in.setByteStream(u.openStream());
				in.setSystemId(u.toExternalForm());
				return in;
			} catch (Exception e) {
				sysLog.error(e);
				return null;
			}
		}
	};

	/**
	 * Errors fail the validation, except that an MTOM request has xop:Include in place of the
	 * base64 content of xds-b:Document, which is the XOP form of that content.
	 */
	private static final ErrorHandler ERRORS = new ErrorHandler() {
		public void warning(SAXParseException e) {
			sysLog.debug("XSD warning: " + e.getMessage());
		}

		public void error(SAXParseException e) throws SAXParseException {
			String m = e.getMessage();
			// Only a cvc-complex-type.2.2 error naming an element Document, with or without a
			// prefix (for example 'xds-b:Document'), is passed; (?s) lets the pattern match
			// messages that span several lines.
			if (m != null && m.startsWith("cvc-complex-type.2.2") && m.matches("(?s).*'([^':]+:)?Document'.*")) {
				sysLog.debug("XSD: XOP content accepted: " + m);
				return;
			}
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXParseException {
			throw e;
		}
	};

	public static Validator checkoutValidatorFor(String messtype) throws Exception {
		Validator v = null;
		synchronized (pool) {
			Stack<Validator> s = pool.get(messtype);
			if (s != null && !s.isEmpty()) {
				v = s.pop();
			}
		}
		// The new validator is built outside the pool lock; _getSchema has its own lock, so two
		// first checkouts still compile the schema once.
		if (v == null) {
			v = _getSchema(messtype).newValidator();
		}
		// Set on every checkout because reset() puts a pooled validator back to its state at
		// creation.
		v.setErrorHandler(ERRORS);
		return v;
	}

	public static void checkinValidatorFor(String messtype, Validator validator) {
		if (validator == null) {
			return;
		}
		// Clears state left by the last validation before another thread can pop it; a null
		// validator is ignored.
		validator.reset();
		synchronized (pool) {
			Stack<Validator> s = pool.get(messtype);
			if (s == null) {
				s = new Stack<Validator>();
				pool.put(messtype, s);
			}
			s.push(validator);
		}
	}

	/**
	 * static synchronized holds the class lock while a schema compiles, so the first load of any
	 * type blocks other loads. An unknown type is not cached and throws on every call.
	 */
	private static synchronized Schema _getSchema(String messtype) throws Exception {
		Schema schema = schemas.get(messtype);
		if (schema != null) {
			return schema;
		}
		String[] names;
		if ("WSDL".equals(messtype)) {
			names = new String[] { "IHEXDS.xsd" };
		} else if ("V3".equals(messtype)) {
			names = new String[] { "schema/lcm.xsd", "schema/query.xsd" };
		} else if ("SUBSCRIBE".equals(messtype)) {
			names = new String[] { "schema/dsub/sub1.xsd", "schema/query.xsd" };
		} else {
			throw new Exception("VerificationHandler: no XSD for message type " + messtype);
		}
		Source[] sources = new Source[names.length];
		for (int i = 0; i < names.length; i++) {
			URL u = VerificationHandler.class.getClassLoader().getResource(WSDL_DIR + names[i]);
			if (u == null) {
				throw new Exception("VerificationHandler: XSD " + WSDL_DIR + names[i] + " not found");
			}
			// The system id gives each source a base for its relative imports, which RESOLVER then
			// maps by file name.
			sources[i] = new StreamSource(u.openStream(), u.toExternalForm());
		}
		SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		f.setResourceResolver(RESOLVER);
		// All sources of one type go into a single Schema; for "V3" this is lcm.xsd and query.xsd
		// together.
		schema = f.newSchema(sources);
		schemas.put(messtype, schema);
		sysLog.debug("VerificationHandler: XSDs for " + messtype + " loaded");
		return schema;
	}
}
