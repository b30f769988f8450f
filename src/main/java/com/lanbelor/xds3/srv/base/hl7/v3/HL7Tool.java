/*
 * Reads an HL7v3 response: the typeCode under its acknowledgement tells success, and on failure
 * the acknowledgementDetail text gives the error. Lookups take the first matching descendant at
 * any depth in the HL7v3 namespace.
 */
package com.lanbelor.xds3.srv.base.hl7.v3;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HL7Tool
{
  private static final String HL7V3_NS="urn:hl7-org:v3"; 
  
  /**
   * AA and CA count as success; any other code, including the empty string getAttribute gives for
   * a missing code, is a failure. A missing acknowledgement or typeCode ends in a
   * NullPointerException, since the lookup is then called on null.
   */
  public static boolean isResponseSucess(Element response) throws Exception
  { 
    Element acknowledgement=_getElement(response,HL7V3_NS,"acknowledgement");
    Element typeCode=_getElement(acknowledgement,HL7V3_NS,"typeCode");
    String value=typeCode.getAttribute("code");
    if ("AA".equals(value))
    {
      return true;
    }
    else if ("CA".equals(value))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public static String getErrorText(Element response) throws Exception
  {
    Element acknowledgement=_getElement(response,HL7V3_NS,"acknowledgement");
    Element typeCode=_getElement(acknowledgement,HL7V3_NS,"typeCode");
    String value=typeCode.getAttribute("code");
    if ("AA".equals(value))
    {
      return null;
    }
    else if ("CA".equals(value))
    {
      return null;
    }
    else
    {
      
      // Only the first child node of the first text element is returned; a missing detail or text
      // yields a fixed message instead of null, so null means success.
      Element acknowledgementDetail=_getElement(acknowledgement,HL7V3_NS,"acknowledgementDetail");
      if (acknowledgementDetail==null)
      {
        return "acknowledgementDetail doesn't exist, No error message given.";
      }
      Element errortext=_getElement(acknowledgementDetail,HL7V3_NS,"text");
      
      if (errortext==null || errortext.getFirstChild()==null)
      {
        return "acknowledgementDetail/text doesn't exist, No error message given.";
      }
      
      return errortext.getFirstChild().getNodeValue();
    }
    
  }

  /**
   * Returns the named attribute of the pos-th child, counting from zero, whose name with any
   * prefix removed equals elemName; null when source is null, has no children or has no such
   * child.
   */
  private static String _getChildElementValue(Element source,String elemName,String attribName,int pos)
  {
    if (source==null)
    {
      return null;
    }
    NodeList nl = source.getChildNodes();
    if ((nl==null) || (nl.getLength()==0))
    {
      return null;
    }
   
    int len=nl.getLength();
    int cnt=0;
    for (int i=0;i<len;i++)
    {
      Element e=(Element)nl.item(i);
      String name=e.getNodeName();
      if (name.indexOf(":")!=-1)
      {
        name=name.substring(name.indexOf(":")+1);
      }
      if (name.equals(elemName))
      {
        if (cnt==pos)
        {
          return e.getAttribute(attribName);
        }
        cnt++;
      }
    }
    return null;
  }
  
  private static Element _getElement(Element source,String ns,String elemName)
  {
    NodeList nl = source.getElementsByTagNameNS(ns,elemName);
    
    if ((nl==null) || (nl.getLength()==0))
    {
      return null;
    }
    return (Element)nl.item(0);
  }
}
