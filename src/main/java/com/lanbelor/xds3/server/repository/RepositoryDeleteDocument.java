/*
 * Handles an XDS-b DeleteDocumentSetRequest carried in a SOAP request. Each DocumentRequest's
 * RepositoryUniqueId is checked against the configured repository UID before _deleteOneDoc removes
 * the stored content, plus its SQL URI record when the repository is not an integrated source
 * repository. A success audit entry is written after each document. Documents are handled in
 * order, and the first exception stops the loop, writes one failure audit entry and is rethrown,
 * while documents already deleted stay deleted.
 */
package com.lanbelor.xds3.server.repository;

import com.lanbelor.xds.srv.tools.auditlog.RepositoryAuditLog2;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.store.StorageFactory;
import com.lanbelor.xds3.server.repository.store.StoreData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepositoryDeleteDocument {
    
    private static final SysOut sysLog=SysOut.getInstance("XDS3");
    
    private SOAPRequestData requestdata=null;

    public RepositoryDeleteDocument(SOAPRequestData data){
        this.requestdata=data;
    }

    private NodeList _fetchITI_NodeList(Element md, String key){
        return md.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007",key);
    }

    private Element _fetchITI_Element(Element md, String key){
        NodeList nl=this._fetchITI_NodeList(md, key);
        if (nl==null || nl.getLength()==0) return null;
        return (Element)nl.item(0);
    }
    
    /**
     * Reads only the first child's value, so the result is null when the element is missing or
     * empty.
     */
    private String _fetchITI_NodeText(Element md, String NodeName){
        Element el=this._fetchITI_Element(md, NodeName);
        if (el==null) return null;
        if (el.getFirstChild()==null) return null;
        return el.getFirstChild().getNodeValue();
    }
    
    public void delete(String transactionID, String RemoteAddr, boolean isIntegratedSourceRepository, IdentC ident) throws Exception {
        long starttime = System.currentTimeMillis ();
        // The configured UID that every request must match, compared case-insensitively.
        String myLocalrepositoryUniqueID= ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.repositoryUID);
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        factory.newDocumentBuilder();
        /*
<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/">
<SOAP-ENV:Body>
<DeleteDocumentSetRequest xmlns="urn:ihe:iti:xds-b:2007">
<DocumentRequest>
<RepositoryUniqueId>..</RepositoryUniqueId>
<DocumentUniqueId>..</DocumentUniqueId>
</DocumentRequest>
</DeleteDocumentSetRequest>
</SOAP-ENV:Body>
</SOAP-ENV:Envelope>
         */

        String uniqueID=null;
        String patientID=null;
        String repositotyUID=null;
        try {
            NodeList nl=_fetchITI_NodeList(requestdata.getRequestElement(), "DeleteDocumentSetRequest");
            if (nl==null || nl.getLength()==0){
                  // When no descendant wrapper is found, the request element itself is accepted if
                  // its node name contains DeleteDocumentSetRequest, so a prefixed name such as
                  // ns:DeleteDocumentSetRequest also passes.
                  if (requestdata.getRequestElement().getNodeName().indexOf("DeleteDocumentSetRequest")==-1){
                     throw new XDSException("Missing Element DeleteDocumentSetRequest","XDSRepositoryMetadataError");
                  }
            }
            nl=_fetchITI_NodeList(requestdata.getRequestElement(), "DocumentRequest");
            if (nl==null || nl.getLength()==0){
                throw new XDSException("Missing Element DocumentRequest","XDSRepositoryMetadataError");
            }
            for (int i=0;i<nl.getLength();i++){
                Element requestdoc=(Element)nl.item(i);
                uniqueID=null;
                repositotyUID=null;
                uniqueID=this._fetchITI_NodeText(requestdoc, "DocumentUniqueId");
                repositotyUID=this._fetchITI_NodeText(requestdoc, "RepositoryUniqueId");
                // A missing RepositoryUniqueId yields null, which never matches, so that request
                // fails here before anything is deleted.
                if (!myLocalrepositoryUniqueID.equalsIgnoreCase(repositotyUID)){
                    throw new XDSException("Wrong RepositoryUniqueId used:"+repositotyUID+" expected:"+myLocalrepositoryUniqueID+" !", "XDSRepositoryWrongRepositoryUniqueId");
                }
                _deleteOneDoc(uniqueID, repositotyUID, transactionID, RemoteAddr, isIntegratedSourceRepository, ident);
                // Elapsed time is measured from the start of the whole call, so later documents'
                // audit entries include the time spent on earlier ones.
                long endtime = System.currentTimeMillis ();
                try {
                    new RepositoryAuditLog2().deleteDocumentSet(requestdata.user, "http://www.w3.org/2005/08/addressing/anonymous", RemoteAddr, 
                            repositotyUID,
                            patientID,
                            uniqueID,
                            endtime-starttime, true, ident.getTransactionID());
                } catch (Exception e){
                    sysLog.error(e);
                }
            }
        } catch (Exception e){
            // The failure audit uses the configured UID and the uniqueID of the document being
            // processed, which is null if the error came before the first document.
            long endtime = System.currentTimeMillis ();
            try {
                new RepositoryAuditLog2().deleteDocumentSet(requestdata.user, "http://www.w3.org/2005/08/addressing/anonymous", RemoteAddr, 
                        myLocalrepositoryUniqueID,
                        patientID,
                        uniqueID, 
                        endtime-starttime, false, ident.getTransactionID());
            } catch (Exception ex){
                sysLog.error(ex);
            }
            throw e;
        }
    }

    private void _deleteOneDoc(String uniqueID, String repositotyUID, String transactionID, String RemoteAddr, boolean isIntegratedSourceRepository, IdentC ident) throws Exception {
        // Looks up storage data either from the SQL URI handler or from the integrated-source
        // store. If nothing is found, the method returns quietly, so the caller still audits that
        // document as a success.
        SQLUriHandler.RepUriData repdata=null;
        if (!isIntegratedSourceRepository){
          SQLUriHandler h=new SQLUriHandler(ident);
          repdata=h.fetchRepData(uniqueID, repositotyUID);
        } else {
          StoreData std=StorageFactory.createStorageHandl(ident);
          repdata=std.createIntegratedSourceRepositoryData(uniqueID, repositotyUID);
        }

        if (repdata==null){
           sysLog.debug("Can't find Document with UID:"+uniqueID+" and RepUID:"+repositotyUID+" !");
           return;
        }
        // A storage handler is built for the found data, and the stored content is removed before
        // the URI record; if the content delete throws, the record is left in place.
        StoreData std=StorageFactory.createStorageHandl(ident,repdata);
        std.delete(repdata);
        if (!isIntegratedSourceRepository){
            SQLUriHandler h=new SQLUriHandler(ident);
            h.delete(uniqueID, repositotyUID);
        }
	    return;
    }
}
