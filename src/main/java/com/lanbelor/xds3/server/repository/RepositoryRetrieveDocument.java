/*
 * Answers a retrieve-document-set request. For each DocumentRequest in the stored SOAP request, it
 * checks the repository id against the configured one, loads the document through _fetchOneDoc,
 * and appends a DocumentResponse to a newly built response DOM. The document bytes go inline as
 * base64 through _readBase64. In XOP mode they go instead as an Include reference, and the
 * attachment is registered in the request data's attachment map. The content comes from a stream
 * the storage offers, a self-deleting cache file, or memory, depending on the storage and the
 * document size. When requested, each success and the failure are written to the audit log.
 */
package com.lanbelor.xds3.server.repository;

import com.lanbelor.xds.srv.tools.auditlog.RepositoryAuditLog2;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.http.cache.CacheFactory;
import com.lanbelor.xds3.http.cache.CacheUtil;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.store.StorageFactory;
import com.lanbelor.xds3.server.repository.store.StoreData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.soap.InputDataSource;
import com.lanbelor.xds3.srv.base.soap.OneAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepositoryRetrieveDocument
{
	private static final SysOut sysLog=SysOut.getInstance("XDS3");
	
	private SOAPRequestData requestdata=null;
	
	public RepositoryRetrieveDocument(SOAPRequestData data)
	{
		requestdata=data;
	}
	
	/**
	 * Matches in the XDS.b namespace and searches all descendants, not only direct children.
	 */
	private NodeList _fetchITI_NodeList(Element md,String key)
	{
	  return md.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007",key);
	}

	/**
	 * Returns the first matching descendant in document order, or null when there is none.
	 */
	private Element _fetchITI_Element(Element md,String key)
	{
	  NodeList nl=_fetchITI_NodeList(md,key);
	  if (nl==null) return null;
	  if (nl.getLength()==0) return null;
	  return (Element)nl.item(0);
	}
	
	
	/**
	 * Reads only the first child node's value, so it returns null for an element with no children
	 * or whose first child is itself an element.
	 */
	private String _fetchITI_NodeText(Element md,String NodeName)
	{
		Element el=_fetchITI_Element(md,NodeName);
		if (el==null) return null;
		if (el.getFirstChild()==null) return null;
		return el.getFirstChild().getNodeValue();
	}		
	
		
	/**
	 * Requests are handled in document order. Success is set only after every one has been
	 * answered, and the first failing request ends the call for the whole set.
	 */
	public Document retrieve(boolean useXOP,String transactionID,String RemoteAddr,boolean isIntegratedSourceRepository,IdentC ident,boolean createauditLog) throws Exception 
	{
	  // The start time is taken once, so each audited duration runs from the start of the call.
	  // For example, two documents taking 40 ms and 50 ms are logged as 40 and 90.
	  long starttime=System.currentTimeMillis();
		
	  String myLocalrepositoryUniqueID=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.repositoryUID);
	   
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  DocumentBuilder builder = factory.newDocumentBuilder();
	  Document responseDoc=builder.newDocument();
	  
	  Element retrieveresp=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","RetrieveDocumentSetResponse");
	  responseDoc.appendChild(retrieveresp);
	  Element registryresp=responseDoc.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0","RegistryResponse");
	  retrieveresp.appendChild(registryresp);
	  
	  // Declared outside the try so that the failure audit can report the ids of the request in
	  // progress when the error happened.
	  String uniqueID=null;
	  String patientID=null;
	  String repositotyUID=null;
	  try
	  {
		  NodeList nl=_fetchITI_NodeList(requestdata.getRequestElement(),"DocumentRequest");
		  if (nl==null||nl.getLength()==0)
		  {
		      throw new XDSException("Missing Element DocumentRequest","XDSRepositoryMetadataError");	
		  }
		  
		  for (int i=0;i<nl.getLength();i++)
		  {
		   Element requestdoc=(Element)nl.item(i);
		   
		   uniqueID=null;
		   repositotyUID=null;
		   
		   uniqueID=_fetchITI_NodeText(requestdoc,"DocumentUniqueId");
		   String homeComUID=_fetchITI_NodeText(requestdoc,"HomeCommunityId");
		   repositotyUID=_fetchITI_NodeText(requestdoc,"RepositoryUniqueId");
		   
		   // Looked up before the repository check, so a failed check is still audited with this
		   // document's patient id.
		   patientID=new SQLUriHandler(ident).fetchPatientID(uniqueID);
		   
		   {
			   // The match ignores case. A request without RepositoryUniqueId gives null here, and
			   // null never matches, so it throws.
			   if (!myLocalrepositoryUniqueID.equalsIgnoreCase(repositotyUID))
			   {
			     throw new XDSException("Wrong RepositoryUniqueId used:"+repositotyUID+" expected:"+myLocalrepositoryUniqueID+" !","XDSRepositoryWrongRepositoryUniqueId");
			   }
		   }
			
	       // Throws when the document is unknown, which aborts the whole set.
	       OneAttachment oneatt=_fetchOneDoc(uniqueID,repositotyUID,transactionID,RemoteAddr,isIntegratedSourceRepository,ident);
	       String mimeType=oneatt.datahandl.getContentType();	

		   Element respdoc=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","DocumentResponse");
		   retrieveresp.appendChild(respdoc);
		   
		   Element tmp;
		   
		   // HomeCommunityId is echoed only when the request carried one; the other child elements
		   // are always written, in this order.
		   if (homeComUID!=null)
		   {
			 tmp=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","HomeCommunityId");
			 tmp.setTextContent(homeComUID);
			 respdoc.appendChild(tmp);
		   }
		   
		   tmp=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","RepositoryUniqueId");
		   tmp.setTextContent(repositotyUID);
		   respdoc.appendChild(tmp);
		   tmp=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","DocumentUniqueId");
		   tmp.setTextContent(uniqueID);
		   respdoc.appendChild(tmp);
		   tmp=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","mimeType");
		   tmp.setTextContent(mimeType);
		   respdoc.appendChild(tmp);
		   tmp=responseDoc.createElementNS("urn:ihe:iti:xds-b:2007","Document");
		   
		   // Inline mode reads the whole document into memory now, and the attachment is not added
		   // to the request's map.
		   if (!useXOP)
		   {
		    String buf=_readBase64(oneatt);
		    tmp.setTextContent(buf);
		   }
		   else
		   {
		    // The reference is "cid:" plus the document unique id, which is also the key in
		    // requestdata.attachments. Two requests for the same document therefore share one map
		    // entry.
		    Element xope=responseDoc.createElementNS("http://www.w3.org/2004/08/xop/include","Include");
		    xope.setAttribute("href","cid:"+oneatt.id);
		    tmp.appendChild(xope);
		    requestdata.attachments.put(oneatt.id,oneatt);
		   }
			   
		   respdoc.appendChild(tmp);

			long endtime=System.currentTimeMillis();
			try
			{
	          // Audit errors are logged and swallowed, so they cannot turn an answered request
	          // into a failure.
	          if (createauditLog)
	            new RepositoryAuditLog2()
		          .retrieveDocumentSET(requestdata.user,"http://www.w3.org/2005/08/addressing/anonymous",RemoteAddr,repositotyUID,patientID,uniqueID,endtime-starttime,true,ident.getTransactionID());	         
		    }
			catch (Exception e)
			{
			 sysLog.error(e);	
			}		       

		  }
	      registryresp.setAttribute("status","urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		  return responseDoc;	
	  }
	  catch (Exception e)
	  {
			// The failure audit sends an empty repository id. The Failure status is set and the
			// original exception is rethrown, so this method never returns a partly filled
			// response.
			long endtime=System.currentTimeMillis();
			try
			{
	          if (createauditLog)
	            new RepositoryAuditLog2()
		          .retrieveDocumentSET(requestdata.user,"http://www.w3.org/2005/08/addressing/anonymous",RemoteAddr,"",patientID,uniqueID,endtime-starttime,false,ident.getTransactionID());	         
		    }
			catch (Exception ex)
			{
			 sysLog.error(ex);	
			}		       
	      registryresp.setAttribute("status","urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
	      throw e;

	  }

	}
	
	/**
	 * Buffers the whole stream in 8024-byte reads before encoding. Base64 output is 4/3 of the
	 * input, so 3000 bytes become 4000 characters.
	 */
	private String _readBase64(OneAttachment oneatt) throws Exception
	{
	   InputStream in=null;
	   try
	   {
		ByteArrayOutputStream buftmp=new ByteArrayOutputStream();
		byte[] tmp=new byte[8024];
		int len=0;
		in=oneatt.datahandl.getInputStream();
		while ((len=in.read(tmp))!=-1)
		{
		 buftmp.write(tmp,0,len);
		}
		in.close();
		byte buf[]=buftmp.toByteArray();
        return DatatypeConverter.printBase64Binary(buf);
       }
       finally
	   {
	    // Also closes the stream when reading throws; a close error is logged and not rethrown.
	    try {if (in!=null) in.close();}catch (Exception e){sysLog.error(e);}		
	   }
	}
	
	
	/**
	 * Metadata comes from the URI table, or from the storage handler for an integrated source
	 * repository. An unknown pair of document id and repository id throws. The attachment id is
	 * the document unique id, which the XOP path uses as the content id.
	 */
	private OneAttachment _fetchOneDoc(String uniqueID,String repositotyUID,String transactionID,String RemoteAddr,boolean isIntegratedSourceRepository,IdentC ident) throws Exception 
	{
	   SQLUriHandler.RepUriData repdata=null;
	   
	   if (!isIntegratedSourceRepository)
	   {
	       SQLUriHandler h=new SQLUriHandler(ident);
	       repdata=h.fetchRepData(uniqueID,repositotyUID);
	   }
	   else
	   {
		   StoreData std =StorageFactory.createStorageHandl(ident);
		   repdata=std.createIntegratedSourceRepositoryData(uniqueID,repositotyUID);
	   }
	   
	   if (repdata==null) throw new Exception("Can't find Document with UID:"+uniqueID+" and RepUID:"+repositotyUID+" !");
	   
	   OneAttachment oneatt=new OneAttachment();
	   oneatt.id=uniqueID;
	   
	   oneatt.attachMimeType=repdata.getDocmime();
	   oneatt.lastModified=repdata.getLastModified();
	   
	   // This handler is created for the found record, so it is chosen separately from any handler
	   // used for the lookup.
	   StoreData std =StorageFactory.createStorageHandl(ident,repdata);
	   
	   // When the storage can stream directly, its stream is used without any copy.
	   if (std.hasInputStream(repdata))
	   {
		  oneatt.datahandl=new DataHandler(new InputDataSource(std.getInputStream(repdata),repdata.getDocmime(),uniqueID));			  		  
	   }
	   else
	   {
		// Documents larger than CacheFactory.CacheSize go to a cache file; smaller ones are held
		// in a byte array.
		if (repdata.getDocsize()>CacheFactory.CacheSize)
		{//large documents are buffered in a cache file that is deleted on close
		  String fname=CacheUtil.getCacheFileName();
		  FileOutputStream fout=new FileOutputStream(fname);
		  // Stays false if retrieve, flush or close throws, so the finally block closes and
		  // deletes the partial file and the exception propagates.
		  boolean written=false;
		  try
		  {
		    std.retrieve(repdata,fout);
		    fout.flush();
		    fout.close();
		    written=true;
		  }
		  finally
		  {
		    if (!written)
		    {
		      try {fout.close();}catch (IOException e){sysLog.error(e);}
		      new File(fname).delete();
		    }
		  }
          // The cache file is removed when the consumer closes this stream, not here.
          DeleteOnCloseFileInputStream fin=new DeleteOnCloseFileInputStream(fname);
		  oneatt.datahandl=new DataHandler(new InputDataSource(fin,repdata.getDocmime(),uniqueID));			  
		  oneatt.attachMimeType=repdata.getDocmime(); 
		  oneatt.lastModified=repdata.getLastModified();
		}
		else
		{
		  //memory 
		  ByteArrayOutputStream bout=new ByteArrayOutputStream();	  
		  std.retrieve(repdata,bout);
		  bout.flush();
		  oneatt.datahandl=new DataHandler(new InputDataSource(bout.toByteArray(),repdata.getDocmime(),uniqueID));			  
		  oneatt.attachMimeType=repdata.getDocmime();
		  oneatt.lastModified=repdata.getLastModified();
		}		   
	   }
	   
	   return oneatt;
	}		


	  /**
	   * Inner class whose close first closes the file stream and then deletes the file, without
	   * checking whether the delete worked.
	   */
	  class DeleteOnCloseFileInputStream extends FileInputStream
	  {
        private String deleteFileName=null;
	    public DeleteOnCloseFileInputStream(String fname) throws FileNotFoundException
	    {
	      super(fname);
	      deleteFileName=fname;
	    }
	    	    
	    public void close() throws IOException
	    {
	      super.close();
	      sysLog.debug("DeleteOnCloseFileInputStream: delete cacheFile:"+deleteFileName);
	      new File(deleteFileName).delete();
		  return;
	    }
	    
	  }
	  
}
