/*
 * Implements NamespaceContext with a fixed table of eight prefix and namespace URI pairs.
 * getNamespaceURI and getPrefix are mirror lookups over the same pairs, so an entry added to one
 * method must also be added to the other to keep the two in step.
 */
package com.lanbelor.xds3.server.statistic;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class myNamespaceContext implements NamespaceContext {

  /**
   * Compares by calling equals on the argument, so a null prefix throws NullPointerException; an
   * unknown prefix returns an empty string.
   */
  public String getNamespaceURI(String prefix) {
        if (prefix.equals("saml2"))
            return "urn:oasis:names:tc:SAML:2.0:assertion";
        if (prefix.equals("spirit"))
            return "spirit:soap:transaction:1.0";
        if (prefix.equals("wsa"))
            return "http://www.w3.org/2005/08/addressing";
        if (prefix.equals("soapenv"))
            return "http://www.w3.org/2003/05/soap-envelope";
        if (prefix.equals("xdsb"))
            return "urn:ihe:iti:xds-b:2007";
        if (prefix.equals("lcm"))
            return "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
        if (prefix.equals("rim"))
            return "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
       if (prefix.equals("query"))
            return "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";

    return "";
  }

  /**
   * Reverse of getNamespaceURI over the same eight pairs; an unknown namespace returns null, and a
   * null one throws.
   */
  public String getPrefix(String namespace) {
        if (namespace.equals("urn:oasis:names:tc:SAML:2.0:assertion"))
            return "saml2";
        if (namespace.equals("spirit:soap:transaction:1.0"))
            return "spirit";
        if (namespace.equals("http://www.w3.org/2005/08/addressing"))
            return "wsa";
        if (namespace.equals("http://www.w3.org/2003/05/soap-envelope"))
            return "soapenv";
        if (namespace.equals("urn:ihe:iti:xds-b:2007"))
            return "xdsb";
        if (namespace.equals("urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0"))
            return "lcm";
        if (namespace.equals("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"))
            return "rim";
       if (namespace.equals("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"))
            return "query";
        return null;
  }

  /**
   * Returns null for every namespace instead of an iterator.
   */
  public Iterator getPrefixes(String namespace) {
    return null;
  }
}
