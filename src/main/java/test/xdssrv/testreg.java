/*
 * Replays a recorded registry HTTP request from two log files at fixed paths: an XML properties
 * file of headers and a raw request body. The header properties are turned into SOAP MimeHeaders,
 * the body is opened as a stream, and a registry service object is created and initialised after
 * the MySQL and Oracle JDBC driver classes are loaded by name. A stub response buffers anything
 * written to its output stream in memory and prints it as text.
 */
package test.xdssrv;

import com.lanbelor.xds3.http.myHttpServletResponseIF;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.registry.XDSRegistrySrc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.soap.MimeHeaders;

public class testreg {

	String pwd="D:\\jboss\\jboss-4.0.5.GA\\server\\default\\log\\XDS\\";
	String date = "20100511\\";
	String ip = "127.0.0.1\\";
	/**
	 * Both file names share the same folder and prefix and differ only in their suffix, so a
	 * header file and a request file of one call stay paired.
	 */
	String headerfile = pwd + date + ip + "3130be57-fa5e-49df-8a07-bd8ba096ace8_14_31_48_187header_XDSRegistry_http_Success.txt";
	String messfile   = pwd + date + ip + "3130be57-fa5e-49df-8a07-bd8ba096ace8_14_31_48_187request.txt";
	
	/**
	 * Header order follows the Properties key enumeration, which is unspecified.
	 */
	private MimeHeaders createMimeHeaders(Properties props) {
		
		MimeHeaders headers = new MimeHeaders();

		Enumeration en = props.keys();
		while (en.hasMoreElements()) {
			String headerName = (String)en.nextElement();
			String headerValue = props.getProperty(headerName);
			System.out.println("KEY:" + headerName + " -> " + headerValue);
			
			// Only the exact lowercase key is skipped; a key written with other capitals is still
			// copied.
			if ("content-length".equals(headerName)) {
				continue;
			}
			
			// A value such as "text/xml, charset=UTF-8" becomes two headers with the same name,
			// each trimmed.
			StringTokenizer values = new StringTokenizer(headerValue, ",");
			while (values.hasMoreTokens())
				headers.addHeader(headerName,
						values.nextToken().trim());
		}
		return headers;
	}
	/**
	 * loadFromXML expects the Java XML properties format; on any failure the trace is printed and
	 * the Properties object is returned anyway, possibly empty.
	 */
	private Properties getHeader() throws Exception {
		
		Properties headerprops = new Properties();
		
		try {
			File f = new File(headerfile);
			int size = (int)f.length();
			byte[] buf=new byte[size];
			FileInputStream fin = new FileInputStream(f);
			try {
				headerprops.loadFromXML(fin);
			} finally {
				fin.close();
			}
			
			return headerprops;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return headerprops;
	}
	/**
	 * The caller owns this stream and closes it at the end of process.
	 */
	private InputStream getMessage() throws Exception{
		return new FileInputStream(messfile);
	}
	
	public void process() throws Exception {
		
		// Loading a JDBC driver class by name registers it with DriverManager before init runs.
		Class.forName("com.mysql.jdbc.Driver");
		Class.forName("oracle.jdbc.driver.OracleDriver");
		
		IdentC ident = null;
		
		XDSRegistrySrc src = new XDSRegistrySrc();
		src.init();
		
		String requestUrl = "http://localhost:8080/XDS3/registry";
		String scheme="http";
		String reqNode="127.0.0.1";
		int port = 8080;
		
		InputStream in = getMessage();
		
		String noxop=null;
		MimeHeaders headers = createMimeHeaders(getHeader());
		String subscribeid = null;
		
		// Every call to getOutputStream returns the same buffer, so all writes add up; status and
		// headers are only printed.
		myHttpServletResponseIF resp =  new myHttpServletResponseIF() {
			private ByteArrayOutputStream bout = new ByteArrayOutputStream();
			@Override
			public void setStatus(int i) {
				System.out.println("setStatus:" + i);
			}
			@Override
			public void setHeader(String s, String s1) {
				System.out.println("setHeader:" + s + " -> " + s1);
			}
			@Override
			public OutputStream getOutputStream() throws IOException {
				return bout;
			}
			@Override
			public void printResult() {
				// Bytes are decoded with the platform default charset.
				System.out.println("Result:\n" + new String(bout.toByteArray()));
			}
		};
		resp.printResult();
		in.close();
	}
	
	public static void main(String[] args) {
		
		try {
			new testreg().process();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("END !!!!!!!!!!!!");
	}

}
