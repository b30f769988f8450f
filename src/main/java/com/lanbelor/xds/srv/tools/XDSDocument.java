package com.lanbelor.xds.srv.tools;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The response of an onMessage: the SOAP body payload as a DOM document or as serialized XML
 * bytes, with the result counters (documents, associations, registry packages).
 */
public class XDSDocument {
	private final Object content;
	public int numdocs = 0;
	public int numassoc = 0;
	public int numrp = 0;

	public XDSDocument(Document doc) {
		content = doc;
	}

	public XDSDocument(byte[] xml) {
		content = xml;
	}

	public XDSDocument(Document doc, int numdocs, int numassoc, int numrp) {
		this(doc);
		this.numdocs = numdocs;
		this.numassoc = numassoc;
		this.numrp = numrp;
	}

	public XDSDocument(byte[] xml, int numdocs, int numassoc, int numrp) {
		this(xml);
		this.numdocs = numdocs;
		this.numassoc = numassoc;
		this.numrp = numrp;
	}

	/** True when a DOM document (or nothing) is held, false for bytes. */
	public boolean isDocument() {
		return !(content instanceof byte[]);
	}

	/** The held Document or byte[]; may be null. */
	public Object get() {
		return content;
	}

	public String documentToString() throws Exception {
		if (content == null)
			return null;
		if (content instanceof byte[])
			return new String((byte[]) content, StandardCharsets.UTF_8);
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Document) content), new StreamResult(w));
		return w.toString();
	}
}
