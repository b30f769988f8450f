package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.NameID;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XUA (IHE ITI-40): reads the SAML 2.0 assertion of the WS-Security header of a request and puts a
 * saved assertion into the header of an outgoing message.
 */
public class XUAtool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";
	public static final String PURPOSE_OF_USE = "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse";
	/** Allowed clock difference to the assertion issuer when checking its validity period. */
	private static final long CLOCK_SKEW_MS = 60 * 1000;

	/**
	 * Returns {user, assertion, roles, purposeOfUse}, or null when the request carries no assertion
	 * and verifySecurityToken is false. The user is "alias&lt;NameID@issuer&gt;" (ITI-40 audit form);
	 * coded role and purposeOfUse values are "code^displayName^codeSystem". With verifySecurityToken
	 * the assertion must be present, within its Conditions period and signed with a valid signature
	 * (checked with the key of its KeyInfo, whose certificate must chain to a certificate of the JVM
	 * trust store: javax.net.ssl.trustStore, else the JRE's cacerts); otherwise this throws.
	 */
	public Object[] checkXUA(SOAPMessage msg, String transactionId, String servletName, boolean verifySecurityToken) throws Exception {
		Element el = _findAssertion(msg);
		if (el == null) {
			if (verifySecurityToken) {
				throw new Exception("wsse:InvalidSecurity: no SAML 2.0 assertion in the WS-Security header (" + servletName + ", " + transactionId + ")");
			}
			return null;
		}
		Assertion assertion;
		try {
			assertion = _unmarshall(el);
			if (verifySecurityToken) {
				_validate(assertion);
			}
		} catch (Exception e) {
			if (verifySecurityToken) {
				throw new Exception("wsse:InvalidSecurityToken: " + e.getMessage(), e);
			}
			sysLog.error("XUA assertion ignored: " + e.getMessage());
			return null;
		}
		String user = _getUser(assertion);
		sysLog.debug("XUA assertion " + assertion.getID() + " user:" + user + " servlet:" + servletName + " transaction:" + transactionId);
		return new Object[] { user, assertion, _getValues(assertion, ROLE), _getValues(assertion, PURPOSE_OF_USE) };
	}

	/**
	 * Adds the assertion (from checkXUA, or a DOM element) to the WS-Security header of msg,
	 * creating header and Security element when missing.
	 */
	public static SOAPMessage addSamlToken(SOAPMessage msg, Object xua) throws Exception {
		Element el;
		if (xua instanceof XMLObject) {
			XMLObject xo = (XMLObject) xua;
			el = xo.getDOM() != null ? xo.getDOM() : Configuration.getMarshallerFactory().getMarshaller(xo).marshall(xo);
		} else {
			el = (Element) xua;
		}
		SOAPHeader header = msg.getSOAPHeader();
		if (header == null) {
			header = msg.getSOAPPart().getEnvelope().addHeader();
		}
		SOAPElement security = null;
		Iterator it = header.getChildElements(new QName(WSSE_NS, "Security"));
		if (it.hasNext()) {
			security = (SOAPElement) it.next();
		} else {
			security = header.addHeaderElement(new QName(WSSE_NS, "Security", "wsse"));
		}
		security.addChildElement(SOAPFactory.newInstance().createElement(el));
		return msg;
	}

	private Element _findAssertion(SOAPMessage msg) throws Exception {
		SOAPHeader header = msg.getSOAPHeader();
		if (header == null) {
			return null;
		}
		NodeList sl = header.getElementsByTagNameNS(WSSE_NS, "Security");
		for (int i = 0; i < sl.getLength(); i++) {
			NodeList al = ((Element) sl.item(i)).getElementsByTagNameNS(SAMLConstants.SAML20_NS, "Assertion");
			if (al.getLength() > 0) {
				return (Element) al.item(0);
			}
		}
		return null;
	}

	/**
	 * Unmarshalls a standalone copy of the element: serialising it writes the namespace declarations
	 * it inherits from the envelope, so the signed content stays the same.
	 */
	private Assertion _unmarshall(Element el) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(el), new StreamResult(bout));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element copy = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bout.toByteArray())).getDocumentElement();
		Unmarshaller u = Configuration.getUnmarshallerFactory().getUnmarshaller(copy);
		if (u == null) {
			DefaultBootstrap.bootstrap();
			u = Configuration.getUnmarshallerFactory().getUnmarshaller(copy);
		}
		return (Assertion) u.unmarshall(copy);
	}

	private void _validate(Assertion assertion) throws Exception {
		Conditions c = assertion.getConditions();
		DateTime now = new DateTime();
		if (c != null && c.getNotBefore() != null && now.plus(CLOCK_SKEW_MS).isBefore(c.getNotBefore())) {
			throw new Exception("assertion " + assertion.getID() + " not valid before " + c.getNotBefore());
		}
		if (c != null && c.getNotOnOrAfter() != null && !now.minus(CLOCK_SKEW_MS).isBefore(c.getNotOnOrAfter())) {
			throw new Exception("assertion " + assertion.getID() + " expired at " + c.getNotOnOrAfter());
		}
		Signature sig = assertion.getSignature();
		if (sig == null) {
			throw new Exception("assertion " + assertion.getID() + " is not signed");
		}
		new SAMLSignatureProfileValidator().validate(sig);
		if (sig.getKeyInfo() == null) {
			throw new Exception("assertion " + assertion.getID() + ": signature without KeyInfo");
		}
		BasicCredential cred = new BasicCredential();
		List<X509Certificate> certs = KeyInfoHelper.getCertificates(sig.getKeyInfo());
		List<PublicKey> keys = KeyInfoHelper.getPublicKeys(sig.getKeyInfo());
		if (!certs.isEmpty()) {
			cred.setPublicKey(certs.get(0).getPublicKey());
		} else if (!keys.isEmpty()) {
			cred.setPublicKey(keys.get(0));
		} else {
			throw new Exception("assertion " + assertion.getID() + ": no key in the signature KeyInfo");
		}
		_checkIssuer(assertion, certs, cred.getPublicKey());
		new SignatureValidator(cred).validate(sig);
	}

	/** The certificates must chain to a trusted certificate; a bare key must be the key of one. */
	private void _checkIssuer(Assertion assertion, List<X509Certificate> certs, PublicKey key) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (TrustManager tm : tmf.getTrustManagers()) {
			for (X509Certificate ca : tm instanceof X509TrustManager ? ((X509TrustManager) tm).getAcceptedIssuers() : new X509Certificate[0]) {
				if (certs.isEmpty() && ca.getPublicKey().equals(key)) {
					return;
				}
				anchors.add(new TrustAnchor(ca, null));
			}
		}
		if (certs.isEmpty()) {
			throw new Exception("assertion " + assertion.getID() + ": signing key of no trusted issuer");
		}
		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(certs), params);
	}

	private String _getUser(Assertion assertion) {
		NameID id = assertion.getSubject() == null ? null : assertion.getSubject().getNameID();
		if (id == null) {
			return "";
		}
		String issuer = id.getNameQualifier();
		if (issuer == null && assertion.getIssuer() != null) {
			issuer = assertion.getIssuer().getValue();
		}
		String alias = id.getSPProvidedID() == null ? "" : id.getSPProvidedID();
		return alias + "<" + id.getValue() + "@" + (issuer == null ? "" : issuer) + ">";
	}

	/** Values of the attribute name: coded values (e.g. hl7:Role) as code^displayName^codeSystem, others as text. */
	private String[] _getValues(Assertion assertion, String name) {
		List<String> values = new ArrayList<String>();
		for (AttributeStatement st : assertion.getAttributeStatements()) {
			for (Attribute att : st.getAttributes()) {
				if (!name.equals(att.getName())) {
					continue;
				}
				for (XMLObject v : att.getAttributeValues()) {
					Element e = v.getDOM();
					if (e == null) {
						continue;
					}
					Element coded = null;
					for (Node n = e.getFirstChild(); n != null && coded == null; n = n.getNextSibling()) {
						if (n instanceof Element && ((Element) n).hasAttribute("code")) {
							coded = (Element) n;
						}
					}
					if (coded != null) {
						values.add(coded.getAttribute("code") + "^" + coded.getAttribute("displayName") + "^" + coded.getAttribute("codeSystem"));
					} else {
						values.add(e.getTextContent().trim());
					}
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}
}
