/*
 * Loads a classpath XML resource of replacefilter elements into a map from each element's value
 * attribute to its token attribute. getIDforURN then uses that map to translate URNs into ids.
 */
package test;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLReplacer {
    private String rplFile = "com/lanbelor/xds3/server/registry/config/xds/uuid-to-urn-patch.xml";
    /**
     * Filled once by _init in the constructor and never changed afterwards. When two value
     * attributes repeat, the later token wins.
     */
    private HashMap map    = new HashMap();
    
    public XMLReplacer() throws Exception {
        _init();
    }
    
    /**
     * Converts a urn into an id.
     * 
     * @param urn to convert.
     * @return converted id, or the urn itself if no id is known.
     */
    public String getIDforURN(String urn) throws Exception {
        // Input is checked before the lookup: a null, empty or non-"urn:" argument throws, while
        // an unknown but well-formed URN comes back unchanged.
        if (urn == null || urn.length() == 0) throw new Exception ("Null URN!");
        if (!urn.startsWith("urn:")) throw new Exception ("Not a urn:"+urn);
        String id = (String)(map.get(urn));
        if (id == null) return urn;
        return id;
    }
    
    private void _init() throws Exception {
        // The resource comes from the class loader. A missing resource makes parse fail, so the
        // constructor throws.
        InputStream is = getClass().getClassLoader().getResourceAsStream(rplFile);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        // no external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = dbFactory.newDocumentBuilder();
        Document document = builder.parse(is);
        NodeList nl = document.getElementsByTagName("replacefilter");
        for (int lw=0; lw < nl.getLength(); lw++) {
            Element e = (Element)nl.item(lw);
            String id    = e.getAttribute("token");
            String value = e.getAttribute("value");
            map.put(value,id);
            System.out.println("urn:"+value+" id:"+id);
        }
    }
    
    public static void main(String[] args) {
        try {
            new XMLReplacer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
