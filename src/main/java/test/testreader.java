/*
 * Reads a registry request from a file, unmarshals it with JAXB, runs it through Request.process
 * and prints the response marshalled back to formatted XML. One JAXBContext per instance serves
 * both directions. Each marshal or unmarshal call gets a new Marshaller or Unmarshaller whose
 * event handler prints the event and stops.
 */
package test;

import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.communication.Request;
import com.lanbelor.xds3.server.ebxml.communication.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.transform.stream.StreamSource;

public class testreader {
	private JAXBContext jaxbContext = null;
	
	public static void initXDS(String fname) throws Exception {
            File f = new File(fname);
            // The buffer is sized from the file length and filled with one read. The bytes are
            // then decoded as UTF-8.
            int   len = (int)f.length();
            byte b[] = new byte[len];
            FileInputStream fin = new FileInputStream(f);
            fin.read(b);
            fin.close();
            String mess = new String(b,"UTF-8");
            testreader red = new testreader();
            Object o = red.unmarshall(mess);
                IdentC ident = null;
                // The request is built with a null identity.
                Request req = new Request(o,ident);
                Response resp = req.process();
                System.out.println(resp.getMessage().getStatus());
                
                System.out.println("result:"+resp.getMessage());
                
                String result = red.marshall(resp.getMessage());
                System.out.println(result);
    }

	public testreader() throws Exception {
		_getJAXBContext();
	}
	
	private JAXBContext _getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			// The context path lists several binding packages separated by colons, and they are
			// loaded through this class's loader. It is created once per instance and reused
			// afterwards.
			jaxbContext = JAXBContext.newInstance("org.oasis.ebxml.registry.bindings.rim:org.oasis.ebxml.registry.bindings.rs:org.oasis.ebxml.registry.bindings.lcm:org.oasis.ebxml.registry.bindings.query:org.oasis.ebxml.registry.bindings.cms", this.getClass().getClassLoader());
		}
		return jaxbContext;
	}
	
	public Object unmarshall(String message) throws Exception {
		Object req = null;
		try {
			StreamSource ss = new StreamSource(new StringReader(message));
			Unmarshaller unmarshaller = _getUnmarshaller();
			req = unmarshaller.unmarshal(ss);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw e;
		}
		return req;
	}
	
	private Unmarshaller _getUnmarshaller() throws JAXBException {
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// Returning false makes the first validation event abort the unmarshal, after its message
		// is printed.
		unmarshaller.setEventHandler(new ValidationEventHandler() { 
			public boolean handleEvent(ValidationEvent event) {
				boolean keepOn = false;
				System.out.println(event.getMessage());
				return keepOn;
			}
		});
		return unmarshaller;
	}
	
	public String marshall(Object message) throws Exception {
		try {
			StringWriter sw = new StringWriter();
			Marshaller  marshaller = _getMarshaller();
    		// Formatted output gives indented XML in the returned string.
    		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    		marshaller.marshal(message,sw);
			return sw.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        	throw e;
        }
	}
	
	private Marshaller _getMarshaller() throws JAXBException {
		Marshaller marshaller = jaxbContext.createMarshaller();
		// As with unmarshalling, any validation event aborts the marshal after printing its
		// message.
		marshaller.setEventHandler(new ValidationEventHandler() { 
			public boolean handleEvent(ValidationEvent event) {
				boolean keepOn = false;
				System.out.println(event.getMessage());
				return keepOn;
			}
		});
		return marshaller;
	}
}
