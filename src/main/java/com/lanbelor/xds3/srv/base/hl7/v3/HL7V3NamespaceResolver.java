/*
 * Resolves the single XPath prefix hl7 to the HL7v3 namespace and back; any other prefix gives an
 * empty URI, any other namespace no prefix, and getPrefixes returns null.
 */
package com.lanbelor.xds3.srv.base.hl7.v3;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class HL7V3NamespaceResolver implements NamespaceContext
{
  @Override
  public String getNamespaceURI(String prefix)
  {
    if (prefix.equals("hl7")) 
    {
     return "urn:hl7-org:v3";
    }
    return "";
  }
  
  @Override
  public String getPrefix(String namespace)
  {
    if (namespace.equals("urn:hl7-org:v3")) 
    {
      return "hl7";
    }
    return null;
  }
  
  @Override
  public Iterator getPrefixes(String namespace)
  {
    return null;
  }
}
