/*
 * Applies an XSLT stylesheet to an incoming SOAP request before further handling. transform looks
 * up a stylesheet path configured for the request's action, runs it over the request element in
 * memory and replaces the request with the output. When no stylesheet is configured, the request
 * is left untouched. main runs the same JAXP steps from file to file. Both log the elapsed
 * milliseconds after each step.
 */
package com.lanbelor.xds3.srv.base.transform;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Transform {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

  public static void main(String[] args) throws Exception {
    String xmlSourceFileName = "";
    String xmlDestFileName = "";
    String xsltFileName = "";
    double startt =System.currentTimeMillis();
    File xmlFile = new File(xmlSourceFileName);
    File xsltFile = new File(xsltFileName);
    Source xmlSource = new StreamSource(xmlFile);
    Source xsltSource = new StreamSource(xsltFile);
    // Each debug line shows milliseconds since startt, so the steps add up: readings of 3 then 40
    // mean the second step took 37.
    sysLog.debug("1) transform time:"+(System.currentTimeMillis()-startt));
    TransformerFactory transFact = TransformerFactory.newInstance();
    sysLog.debug("2) transform time:"+(System.currentTimeMillis()-startt));
    Transformer trans = transFact.newTransformer(xsltSource);
    sysLog.debug("3) transform time:"+(System.currentTimeMillis()-startt));
    FileOutputStream fout = new FileOutputStream(xmlDestFileName);
    trans.transform(xmlSource,new StreamResult(fout));
    sysLog.debug("4) transform time:"+(System.currentTimeMillis()-startt));
    fout.close();
    sysLog.debug("5) transform time:"+(System.currentTimeMillis()-startt));
  }
  
  private File _getXSLTForAction(String action,IdentC ident)throws Exception{
    // The configuration key is the action prefixed with XSLT_, read for the given ident. A null or
    // empty value means there is no stylesheet, and transform returns early.
    String key = "XSLT_"+action;
    String fname = ConfigManager.getInstance().getConfigValue(ident,key);
    if ( fname == null || fname.length()== 0){
    	return null;
    }
    return new File(fname);
  }
  
  public void transform(SOAPRequestData data,IdentC ident)throws Exception{
	double startt =System.currentTimeMillis();
	File xstfile = _getXSLTForAction(data.getRequestAction(),ident);
	if ( xstfile == null) return;
    sysLog.debug("1) transform time:"+(System.currentTimeMillis()-startt));
    Source xmlSource = new DOMSource(data.getRequestElement());
    Source xsltSource = new StreamSource(xstfile);
    sysLog.debug("2) transform time:"+(System.currentTimeMillis()-startt));
    // A new factory and compiled Transformer are created on every call, so the stylesheet file is
    // read again for each request.
    TransformerFactory transFact = TransformerFactory.newInstance();
    Transformer trans = transFact.newTransformer(xsltSource);
    sysLog.debug("3) transform time:"+(System.currentTimeMillis()-startt));
    // A DOMResult created without a node receives a new Document from the transformer, which is
    // why getNode is cast to Document below.
    DOMResult result = new DOMResult();
    trans.transform(xmlSource,result);
    sysLog.debug("4) transform time:"+(System.currentTimeMillis()-startt));
    data.setRequest(((Document)result.getNode()).getDocumentElement());
    sysLog.debug("end transform time:"+(System.currentTimeMillis()-startt));
  }
}
