/*
 * Serves WSDL and XSD files stored on the classpath in answer to "?wsdl" or "?<schema>.xsd"
 * requests, and rewrites a placeholder in them to the address the request came in on. A servlet
 * passes its own name, the request and the response to isWSDLFile. That method picks a resource
 * path from the end of the URL and, on a match, streams the file through _readFile and returns
 * true. A false result means nothing was written, so the caller must handle the request itself.
 */
package com.lanbelor.xds3.srv.base.wsdl;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSDLFileHandler {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	/**
	 * Text in each served file that _readFile replaces with the request URL minus its query
	 * string.
	 */
	private static final String replaceSTR="REPLACE_WITH_URL";
	
	/**
	 * Dots become slashes to form a classpath path, e.g.
	 * "com/lanbelor/xds3/srv/base/wsdl/dsub.wsdl".
	 */
	String dsub_wsdl="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/dsub.wsdl";
	String ihexds_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/IHEXDS.xsd";
	
	String registry_wsdl="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/IHEXDSRegistry.wsdl";
	String repository_wsdl="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/IHEXDSRepository.wsdl";

	String cms_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/cms.xsd";
	String lcm_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/lcm.xsd";
	String query_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/query.xsd";
	String rim_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/rim.xsd";
	String rs_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/rs.xsd";
	String xml_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/xml.xsd";

	String xds_wsdl="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/XDS.wsdl";
	
	/**
	 * The subscription schemas sit one folder deeper, under schema/dsub.
	 */
	String sub1_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/dsub/sub1.xsd";
	String sub2_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/dsub/sub2.xsd";
	String sub3_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/dsub/sub3.xsd";
	String sub4_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/dsub/sub4.xsd";
	String sub5_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/dsub/sub5.xsd";
	String sub6_xsd="com.lanbelor.xds3.srv.base.wsdl".replaceAll("\\.", "/")+"/schema/dsub/sub6.xsd";

	public WSDLFileHandler() {}

	/**
	 * The first matching branch wins. The "wsdl" query counts only for the four servlet names
	 * listed, which are compared ignoring case, while each schema name is served whatever the
	 * servlet. The method returns false without touching the response when nothing matches.
	 */
	public boolean isWSDLFile(String ServletName,HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The "?" is always appended, so a request with no query string gives
		// ".../XDSRegistry?null", which matches no branch. _getURI also relies on this "?" being
		// present.
		String uri=req.getRequestURL().toString()+"?"+req.getQueryString();
		sysLog.debug("URI:"+uri);
		if(uri.endsWith("?wsdl")&&"Subscribe".equalsIgnoreCase(ServletName)) {
			_readFile(uri,dsub_wsdl,resp);
			return true;
		} else if(uri.endsWith("?wsdl")&&"XDSServer".equalsIgnoreCase(ServletName)) {
			_readFile(uri,xds_wsdl,resp);
			return true;
		} else if(uri.endsWith("?wsdl")&&"XDSRepository".equalsIgnoreCase(ServletName)) {
			_readFile(uri,repository_wsdl,resp);
			return true;
		} else if(uri.endsWith("?wsdl")&&"XDSRegistry".equalsIgnoreCase(ServletName)) {
			_readFile(uri,registry_wsdl,resp);
			return true;
		} else if(uri.endsWith("?IHEXDS.xsd")) {
			_readFile(uri,ihexds_xsd,resp);
			return true;
		}  else if(uri.endsWith("?cms.xsd")) {
			_readFile(uri,cms_xsd,resp);
			return true;
		} else if(uri.endsWith("?lcm.xsd")) {
			_readFile(uri,lcm_xsd,resp);
			return true;
		} else if(uri.endsWith("?query.xsd")) {
			_readFile(uri,query_xsd,resp);
			return true;
		} else if(uri.endsWith("?rim.xsd")) {
			_readFile(uri,rim_xsd,resp);
			return true;
		} else if(uri.endsWith("?rs.xsd")) {
			_readFile(uri,rs_xsd,resp);
			return true;
		} else if(uri.endsWith("?xml.xsd")) {
			_readFile(uri,xml_xsd,resp);
			return true;
		} else if(uri.endsWith("?sub1.xsd")) {
			_readFile(uri,sub1_xsd,resp);
			return true;
		} else if(uri.endsWith("?sub2.xsd")) {
			_readFile(uri,sub2_xsd,resp);
			return true;
		} else if(uri.endsWith("?sub3.xsd")) {
			_readFile(uri,sub3_xsd,resp);
			return true;
		} else if(uri.endsWith("?sub4.xsd")) {
			_readFile(uri,sub4_xsd,resp);
			return true;
		} else if(uri.endsWith("?sub5.xsd")) {
			_readFile(uri,sub5_xsd,resp);
			return true;
		} else if(uri.endsWith("?sub6.xsd")) {
			_readFile(uri,sub6_xsd,resp);
			return true;
		}
		return false;
	}

	private String _getURI(String uri) throws Exception {
		int index=uri.indexOf("?");	
		return uri.substring(0,index);
	}

	private void _readFile(String uri,String name,HttpServletResponse resp) throws Exception {
		// The content type is set before getWriter, because the servlet API fixes the writer's
		// character encoding when the writer is obtained.
		resp.setContentType("text/xml");
		PrintWriter out=null;
		String baseUri= _getURI(uri);
		InputStream in=null;
		try {
			out = resp.getWriter();
			in = getClass().getClassLoader().getResourceAsStream(name);
			// Reads blocks of up to 32 KiB. Each block is decoded with the platform default
			// charset and has the placeholder replaced before it is written.
			byte[] data = new byte[32 * 1024];
			int len=0;
			while ( ((len=in.read(data))!=-1) ) {
				String s=new String(data,0,len);
				s=s.replace(replaceSTR,baseUri);
				out.write(s);
			}
			out.flush();
		} finally {
			if(in!=null) in.close();
			if(out !=null) out.close();
		}		
	}
}
