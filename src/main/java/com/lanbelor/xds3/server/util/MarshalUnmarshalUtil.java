package com.lanbelor.xds3.server.util;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Misc Utility methods
 */
public class MarshalUnmarshalUtil {

	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private JAXBContext jaxbContext = null;
	private Unmarshaller myunmarshaller = null;
	private Marshaller mymarshaller = null;

	/**
	 * Builds the JAXB context eagerly, so the lazy getters below can use jaxbContext directly, and
	 * a missing binding package fails here rather than on first use.
	 */
	public MarshalUnmarshalUtil() throws Exception {

		_getJAXBContext();

	}

	// Private methods that are used by the public methods.
	private JAXBContext _getJAXBContext() throws JAXBException {

		if (jaxbContext == null) {

			// Colon-separated context path: each listed package must hold an ObjectFactory or
			// jaxb.index, found through the loader that loaded this class.
			jaxbContext = JAXBContext.newInstance(
					"org.oasis.ebxml.registry.bindings.rim:"
							+ "org.oasis.ebxml.registry.bindings.rs:"
							+ "org.oasis.ebxml.registry.bindings.lcm:"
							+ "org.oasis.ebxml.registry.bindings.query:"
							+ "org.oasis.ebxml.registry.bindings.cms",
					this.getClass().getClassLoader());

		}

		return jaxbContext;
	}

	/**
	 * Wraps the input in a source whose parser rejects DOCTYPE declarations and
	 * external entities.
	 */
	private static Source _secureSource(InputSource input) throws Exception {
		// Namespace awareness lets JAXB match elements to the bound classes by namespace.
		// setFeature throws if the parser lacks a feature, and any DOCTYPE, even an internal one,
		// makes the parse fail.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XMLReader xmlReader = spf.newSAXParser().getXMLReader();
		return new SAXSource(xmlReader, input);
	}

	/**
	 * Unmarshall a StringBuffer message.
	 * 
	 * @param message
	 *            the given message to be unmarshalled
	 * @return java.lang.Object The result of the unmarshal in the form of an Object
	 * @throws javax.xml.bind.JAXBException If it could not convert the document into a request object.
	 */
	public Object unmarshall(StringBuffer message) throws Exception {
		Object req = null;

		try {

			// A String or StringBuffer is already decoded, so an encoding named in the XML
			// declaration has no effect.
			StringReader ss = new StringReader(message.toString());
			Unmarshaller unmarshaller = this._getUnmarshaller();
			req = unmarshaller.unmarshal(_secureSource(new InputSource(ss)));

		} catch (JAXBException e) {
			// Only JAXB failures are logged; parser setup errors from _secureSource propagate
			// unlogged.
			sysLog.error(e);
			throw e;
		}

		return req;
	}

	/**
	 * Unmarshall a String message.
	 * 
	 * @param message
	 *            the given message to be unmarshalled
	 * @return java.lang.Object The result of the unmarshal in the form of an Object
	 * @throws javax.xml.bind.JAXBException If it could not convert the document into a request object.
	 */
	public Object unmarshall(String message) throws Exception {
		Object req = null;

		try {
			java.io.StringReader ss = new java.io.StringReader(message);

			Unmarshaller unmarshaller = this._getUnmarshaller();
			req = unmarshaller.unmarshal(_secureSource(new InputSource(ss)));

		} catch (JAXBException e) {
			sysLog.error(e);
			throw e;
		}

		return req;
	}

	/**
	 * Unmarshall a binary message.
	 * 
	 * @param message
	 *            the given message to be unmarshalled
	 * @return java.lang.Object The result of the unmarshal in the form of an Object
	 * @throws javax.xml.bind.JAXBException If it could not convert the binary document into a request object.
	 */
	public Object unmarshall(byte[] message) throws Exception {
		Object req = null;

		try {
			// Raw bytes let the parser take the encoding from a byte order mark or the XML
			// declaration.
			java.io.ByteArrayInputStream ss = new java.io.ByteArrayInputStream(message);
			Unmarshaller unmarshaller = this._getUnmarshaller();
			req = unmarshaller.unmarshal(_secureSource(new InputSource(ss)));

		} catch (JAXBException e) {
			sysLog.error(e);
			throw e;
		}

		return req;
	}
	
	/**
	 * Unmarshall a message read from a stream.
	 * 
	 * @param in
	 *            the stream holding the message to be unmarshalled
	 * @return java.lang.Object The result of the unmarshal in the form of an Object
	 * @throws javax.xml.bind.JAXBException If it could not convert the document into a request object.
	 */
	public Object unmarshall(InputStream in) throws Exception {
		Object req = null;

		try {
			Unmarshaller unmarshaller = this._getUnmarshaller();
			req = unmarshaller.unmarshal(_secureSource(new InputSource(in)));

		} catch (JAXBException e) {
			sysLog.error(e);
			throw e;
		}

		return req;
	}

	/**
	 * One Unmarshaller per instance, reused. JAXB does not make an Unmarshaller thread-safe, so
	 * calls on one instance must not overlap.
	 */
	private Unmarshaller _getUnmarshaller() throws JAXBException {
		// lazy single init mechanism
		if (myunmarshaller != null) {
			return myunmarshaller;
		}
		
		myunmarshaller = jaxbContext.createUnmarshaller();
		
		// Returning false aborts on the first validation event, so unmarshal throws instead of
		// returning a partial object.
		myunmarshaller.setEventHandler(new ValidationEventHandler() {
			public boolean handleEvent(ValidationEvent event) {
				boolean keepOn = false; // return true to continue unmarshalling
				// if validation error was encountered
				System.out.println(event.getMessage());
				return keepOn;
			}
		});

		return myunmarshaller;
	}

	/**
	 * Marshall a message into a Node.
	 * 
	 * @param message
	 *            the given object to be marshalled
	 */
	public void marshall3(Object message, Node n) throws Exception {
		try {
			// message must be a JAXBElement or a root-element class, otherwise marshal throws.
			Marshaller marshaller = this._getMarshaller();
			// JAXB appends the element to n, which must be a Document, DocumentFragment or
			// Element.
			marshaller.marshal(message, n);
		} catch (JAXBException e) {
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * Marshall a message into a String.
	 * 
	 * @param message
	 *            the given object to be marshalled
	 */
	public String marshall(Object message) throws Exception {
		
		try {
			java.io.StringWriter sw = new java.io.StringWriter();
			Marshaller marshaller = this._getMarshaller();
			marshaller.marshal(message, sw);
			return sw.toString();
		} catch (JAXBException e) {
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * Marshall a message into a byte array.
	 * 
	 * @param message
	 *            the given object to be marshalled
	 */
	public byte[] marshallToByte(Object message) throws Exception {
		try {
			java.io.ByteArrayOutputStream sw = new java.io.ByteArrayOutputStream();
			Marshaller marshaller = this._getMarshaller();
			// No encoding property is set, so output uses the JAXB default, UTF-8.
			marshaller.marshal(message, sw);
			return sw.toByteArray();
		} catch (JAXBException e) {
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * Same per-instance reuse as _getUnmarshaller, so marshalling calls on one instance must not
	 * overlap.
	 */
	private Marshaller _getMarshaller() throws JAXBException {
		// lazy single init mechanism
		if (mymarshaller != null) {
			return mymarshaller;
		}

		mymarshaller = jaxbContext.createMarshaller();
		mymarshaller.setEventHandler(new ValidationEventHandler() {
			public boolean handleEvent(ValidationEvent event) {
				boolean keepOn = false; // return true to continue marshalling
				// if validation error was encountered
				System.out.println(event.getMessage());
				return keepOn;
			}
		});

		return mymarshaller;
	}
	
	
}
