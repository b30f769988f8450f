/*
 * Turns an ebXML registry 3.0 stored-query request element into configured query handlers.
 * getQueryHandler is the main path: it reads the paging attributes, the AdhocQuery id and home
 * attributes, and the ResponseOption, then gathers every Slot's values into the caller's parameter
 * map. The map is then passed through code and scheme conversion, linked-patient handling and an
 * optional field check, in that order. The paging and response values are kept in instance fields
 * and copied to each handler from QueryFactory, so getReturnType reflects a request only after
 * getQueryHandler has run. Static helpers parse XML with DOCTYPE declarations refused and
 * serialize a Document.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.registry.FindPatients;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XDS3StoredQueryReader {

	private static final SysOut sysLog=SysOut.getInstance("XDS3");

        /**
         * Request element that all lookups run under; getElementsByTagNameNS finds only
         * descendants, so the methods below also check whether this element is itself the
         * AdhocQuery.
         */
        private Element doc=null;
        private String returnComposedObjects="";
        private String returnType="";
        /**
         * -1 means the attribute was absent or unreadable; paging is applied only when both
         * startIndex and maxResults are set.
         */
        private int startIndex=-1;
        private int maxResults=-1;

	public XDS3StoredQueryReader(Element doc){
            this.doc=doc;
	}

        /**
         * True only when a descendant AdhocQuery exists in the rim 3.0 namespace and its id is not
         * "test"; unlike getStoredQueryID, it does not consider the root element itself.
         */
        public boolean isV3StoredQuery(){
            NodeList list=this.doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","AdhocQuery");
            if (list!=null && list.getLength()>0){
                Element el=(Element)list.item(0);
                String id=el.getAttribute("id");
                if ("test".equals(id)) return false;
                return true;
            }
            return false;
        }

        /**
         * to handle variable values as parameters use $ as prefix for the key:
         * $patientId
         */
        private boolean _notUsedQueryParameter(String name){
           // Slots accepted here are skipped by getQueryHandler. $homeCommunityId is matched
           // case-insensitively, so it never enters the parameter map; the home id is taken from
           // the AdhocQuery's home attribute instead.
           if (name==null) return true;
           if ("$homeCommunityId".equalsIgnoreCase(name)) return true;
           return false;

        }

        /**
         * can handle 1 value only
         * 
         * <rs:ResponseOption returnComposedObjects="true" returnType="LeafClass"/>
         * <urn2:AdhocQueryRequest xmlns:urn2="urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0" startIndex="0" maxResults="10">
         */
        private void _parseAdhocQueryRequestOptions(Element elroot){
            try {
               Element e=null;
               NodeList nl=elroot.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0","AdhocQueryRequest");
               // The search misses elroot itself, so when nothing is found the root is used if its
               // local name is AdhocQueryRequest.
               if (nl==null || nl.getLength()==0){
                  String name=elroot.getLocalName();
                  if ("AdhocQueryRequest".equals(name)) e=elroot;
               } else {
                  e=(Element)nl.item(0);
               }
               if (e==null) return;
               // DOM returns an empty string for a missing attribute, hence the length check
               // rather than the null check alone.
               String tmp=e.getAttribute("startIndex");
               if (tmp!=null && tmp.length()>0){
                   this.startIndex=Integer.parseInt(tmp);
               }
               tmp=e.getAttribute("maxResults");
               if (tmp!=null && tmp.length()>0){
                   this.maxResults=Integer.parseInt(tmp);
               }
            } catch (Exception e){
               sysLog.error(e);
               // Both values are reset even if only one failed to parse. For example,
               // startIndex="0" with maxResults="abc" first sets 0, then the parse error turns
               // both back to -1, so no paging is applied.
               this.startIndex=-1;
               this.maxResults=-1;
            }
            sysLog.debug("startIndex:"+this.startIndex+" maxResults:"+this.maxResults);
/*
            <urn1:StoredQuery xmlns:urn1="urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"

                              id="urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d"

                              lang="en-us" status="Approved">

               <urn1:Parameter name="$homeCommunityId">

                  <urn1:Value>1.3.6.1.4.1.21367.2011.2.1.228</urn1:Value>

               </urn1:Parameter>

               <urn1:Description xml:space="preserve"/>

            </urn1:StoredQuery>
            
            
            <urn2:AdhocQuery xmlns:urn2="urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"
                    id="urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d"
                    home="1.3.6.1.4.1.21367.2011.2.1.228"
                    objectType="urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1" status="urn:oasis:names:tc:ebxml-regrep:StatusType:Approved">
                    <urn2:Slot name="$homeCommunityId">
                    <urn2:Value>1.3.6.1.4.1.21367.2011.2.1.228</urn2:Value>
                    </urn2:Slot>
            </urn2:AdhocQuery>

            <q2:ResponseOption xmlns:q2="urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
                    returnComposedObjects="true"
                    returnType="LeafClass"/>
        
         */
        }

        /**
         * Requires that the element is, or contains, an AdhocQuery; the first match in document
         * order supplies the trimmed id.
         */
        public String getStoredQueryID(){
            Element el=(Element)this.doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","AdhocQuery").item(0);
	    if (el==null){
               String name=this.doc.getLocalName();
               sysLog.debug("NAME:"+name);
               if ("AdhocQuery".equals(name)) el=this.doc;
	    }
            return el.getAttribute("id").trim();
        }
    
	public AbstractQuery[] getQueryHandler(HashMap<String,String> queryParams,StringBuffer QueryIDS,IdentC ident, boolean checkFieldDefinitaionB, boolean checkCodeAndSchemeFormat) throws Exception {
            double time = System.currentTimeMillis();
            // Runs first so startIndex and maxResults are known before the handlers are configured
            // at the end.
            _parseAdhocQueryRequestOptions(this.doc);
            sysLog.debug("1) "+(System.currentTimeMillis()-time) + " ms");

            time = System.currentTimeMillis ();
            // <AdhocQuery id="urn:uuid:7c6cdf48-6bfa-4cec-a1bc-fc5b8e72e2ce">
            Element el=(Element)this.doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","AdhocQuery").item(0);
	    if (el==null){
               String name=this.doc.getLocalName();
               sysLog.debug("NAME:"+name);
               if ("AdhocQuery".equals(name)) el=this.doc;
	    }
            String queryId=el.getAttribute("id").trim();
            // QueryIDS is an output parameter; the id is appended to whatever the caller's buffer
            // already holds.
            QueryIDS.append(queryId);
            
            // Empty when the attribute is absent; it is passed unchanged to every handler.
            String homeId=el.getAttribute("home").trim();

            //  	<ResponseOption returnComposedObjects="true" returnType="LeafClassWithRepositoryItem"/>
            el=(Element)this.doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0","ResponseOption").item(0);
            // ResponseOption is optional; without it the two fields keep their earlier values,
            // which are empty strings on a fresh reader.
            if (el!=null){
                this.returnComposedObjects=el.getAttribute("returnComposedObjects").trim();
                this.returnType=el.getAttribute("returnType").trim();
            }

            sysLog.debug("2) "+(System.currentTimeMillis()-time) + " ms");
            time = System.currentTimeMillis ();
            //  <Slot name="$XDSDocumentEntryPatientId">
            NodeList list=this.doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Slot");
            for (int i=0;i<list.getLength();i++){
                 el=(Element)list.item(i);
                 String name="";
                 name=el.getAttribute("name");
                 if (name==null || name.length()==0) throw new Exception("Found StoredQuery Slot Parameter without name value");
                 if (_notUsedQueryParameter(name)) continue;
                 String values="";
                 NodeList listv=el.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Value");
                 for (int lw=0;lw< listv.getLength();lw++){
                     Element elv=(Element)listv.item(lw);
                     NodeList li=elv.getChildNodes();
                     String oneValue="";
                     // Joins the values of all child nodes; element children have a null node
                     // value, so their text is not included.
                     for (int ii=0;ii<li.getLength();ii++){
                        Node n=li.item(ii);
                        if (n.getNodeValue()!=null){
                            oneValue=oneValue.concat(n.getNodeValue());
                        }
                     }
                     // The raw value is validated before any parentheses are stripped below.
                     AbstractQuery.checkQueryParamValue(queryId,name,oneValue,ident);
                     // With several Value elements, each ('x') form loses its outer parentheses
                     // before joining. For example, ('a') and ('b') become 'a' and 'b', are joined
                     // as 'a','b', and are then wrapped as ('a','b'). A single value is kept
                     // exactly as written.
                     if (listv.getLength()>1 && oneValue.startsWith("('") && oneValue.endsWith("')")){
                         oneValue=oneValue.substring(1, oneValue.length()-1);
                     }
                     values=values.concat(oneValue);
                     if (listv.getLength()>1 && lw+1<listv.getLength()){
                         values=values.concat(",");
                     }
                 }
                 // Wrapping happens only for multi-value slots and only when a parenthesis is not
                 // already there.
                 if (listv.getLength()>1 && !values.startsWith("(")){
                     values="(" + values;
                 }
                 if (listv.getLength()>1 && !values.endsWith(")")){
                     values=values.concat(")");
                 }
                 // Rejects value strings that are exactly () or (''), for example a single Value
                 // holding ('').
                 if (values.equals("()")) throw new Exception("Missing Value(s) for Parameter:"+name+" -> "+values);
                 if (values.equals("('')")) throw new Exception("Missing Value(s) for Parameter:"+name+" -> "+values);

                 sysLog.debug("Key:"+name+" Values:"+values);
                 // Repeated slot names get numbered keys. A second $X is stored as $X#0#, a third
                 // as $X#1#, and so on up to $X#9#. One plain key plus ten numbered ones fit, so
                 // the twelfth occurrence throws; keys the caller put in the map beforehand count
                 // too.
                 if (queryParams.containsKey(name)){
                    String newname=name;
                    for (int z=0;z<10;z++){
                        name=newname+"#" + z + "#";
                        if (!queryParams.containsKey(name)) break;
                    }
                    if (queryParams.containsKey(name)) throw new Exception("Inernal ERROR more than 10 of Parameter ("+newname+") found ! break it");
                }
                queryParams.put(name, values);
            }
            sysLog.debug("3) "+(System.currentTimeMillis()-time) + " ms");

            time = System.currentTimeMillis ();

            // konvertiere Tokens wie
            // $XDSDocumentEntryPatientI 
            // $XDSSubmissionSetAuthorPerson ...
            // in entsprechende Codes
            queryParams=AbstractQuery.handlCodeAndScheme(queryId,queryParams,checkCodeAndSchemeFormat);
            // The level is read after conversion, so it sees the value that handlCodeAndScheme
            // produced.
            int metadataLevel=_getMetadataLevel(queryParams);
            FindPatients fp=new FindPatients(ident);
            fp.changeLinkedPatientIDsStoredQuery(queryParams);
            if (checkFieldDefinitaionB) AbstractQuery.checkFieldDefinitaion(queryId,queryParams,ident);
            sysLog.debug("4) "+(System.currentTimeMillis()-time) + " ms");

            time = System.currentTimeMillis ();
            
            // erzeugt eigentlichen Handler
            AbstractQuery absq[]=QueryFactory.getInstance().loadQuery(queryId,ident);
            for (int i=0;i<absq.length;i++){
                absq[i].setParameters(queryParams);
                absq[i].setMetadataLevel(metadataLevel);
                absq[i].setReturnComposedObjects(this.returnComposedObjects);
                absq[i].setReturnType(this.returnType);
                absq[i].setHomeID(homeId);
                // If only one of the two paging attributes was given, neither is passed to the
                // handlers.
                if (this.maxResults!=-1 && this.startIndex!=-1){
                    absq[i].setMaxResults(this.maxResults);
                    absq[i].setStartIndex(this.startIndex);
                }
            }
            sysLog.debug("5) "+(System.currentTimeMillis()-time) + " ms");

            time = System.currentTimeMillis ();
		return absq;
	}

        /**
         * hier wird geprüft ob ein $MetataDataLevel eingestellt wurde ungleich 1
         * <urn1:Parameter name="$MetadataLevel">
         *     <urn1:Value>('2')</urn1:Value>
         * </urn1:Parameter>
         */
        private int _getMetadataLevel(HashMap<String,String> queryParams){
            try {
               // Returns 2 only when the stored string equals "2" exactly. Any other value yields
               // 1, including a parenthesised form like ('2') if it reaches here unchanged, and so
               // does an exception.
               String tmp=queryParams.get("$MetadataLevel");
               if (tmp==null) return 1;
               if ("2".equals(tmp)){
                   return 2;
               } else {
                  sysLog.debug("_getMetadataLevel: $MetadataLevel="+tmp+" return 1");
               }
               return 1;
            } catch (Exception e){
               sysLog.error(e);
               return 1;
            }
        }

	private static Document _createDoc(InputStream input) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups; with the doctype
		// feature set, parsing fails on any input that contains a DOCTYPE.
		dbf.setNamespaceAware(true);
		// no DOCTYPE, so no external entities
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(input));
	}

	public static void formatXML (Document doc, String title, OutputStream out) {
		// Writes the whole document as UTF-8 with an XML 1.0 standalone declaration and no
		// indenting; an IOException is logged and not passed to the caller.
		OutputFormat format = new OutputFormat (doc);
		format.setLineWidth (65);
		format.setIndenting (false);
		format.setIndent (2);
		format.setEncoding("UTF-8");
	        format.setMediaType("application/xml");
		format.setOmitXMLDeclaration (false);
		format.setVersion ("1.0");
		format.setStandalone(true);
		XMLSerializer serializer = new XMLSerializer (out, format);

		try {
			serializer.serialize (doc);
		} catch (IOException e) {
			sysLog.error(e);
		}
	}
        
        /**
         * Empty until getQueryHandler has read a ResponseOption with a returnType attribute.
         */
        public String getReturnType() { return this.returnType;}
        
}
