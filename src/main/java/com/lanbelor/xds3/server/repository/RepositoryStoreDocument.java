/*
 * Stores one submitted document and rewrites its ExtrinsicObject metadata with the values the
 * storage produces. store reads the document unique id, the patient id and, optionally, the
 * creation time from the metadata, then writes the attachment content through the storage handler.
 * It then replaces the repositoryUniqueId, size and hash slots, drops the URI slot, and adds a
 * URI-table row if the document is new. Long slot values are split into numbered Value entries
 * that _readSlotValue joins back together. Each failing step removes newly written content that
 * differs from an existing record, and new records are appended to the caller's vector.
 */
package com.lanbelor.xds3.server.repository;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.store.StorageFactory;
import com.lanbelor.xds3.server.repository.store.StoreData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.soap.OneAttachment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepositoryStoreDocument
{
  private static final SysOut sysLog=SysOut.getInstance("XDS3");
  
  private OneAttachment oneatt=null;
  private Element extrinsiObject=null;
  
  /**
   * The metadata element is edited in place, so the caller's DOM holds the new slots after store.
   */
  public RepositoryStoreDocument(OneAttachment oneatt,Element exelem)
  {
	 this.oneatt=oneatt; 
	 this.extrinsiObject=exelem;
  }
  
  /**
   * Searches all descendants in the rim 3.0 namespace, so Slots nested in child elements are
   * matched as well.
   */
  private NodeList _fetchV2orV3_rim_Element(Element md,String key)
	{
	  return md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",key);
	}
  
  /**
   * Returns the value attribute of the first ExternalIdentifier with the fixed document-id scheme,
   * or null when there is none.
   */
  private String _getDocumentUniqueID(Element elex) throws Exception
  {
	   NodeList list=_fetchV2orV3_rim_Element(elex,"ExternalIdentifier");
	   int cnt=list.getLength();
	   for (int i=0;i<cnt;i++)
	   {
        Element el=(Element)list.item(i);
        String value=el.getAttribute("identificationScheme");
        if ("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab".equals(value))
        {
    	  return el.getAttribute("value");
        }
	   }
	   return null;
  }
  
  /**
   * Returns the joined value of the first Slot named creationTime in any case. Returns null when
   * there are no slots or none match.
   */
  private String _getDocumentCreationDateTime(Element elex) throws Exception
  {
	  String key="creationTime";
	   
	   NodeList nl=_fetchV2orV3_rim_Element(elex,"Slot");
	   if (nl==null||nl.getLength()==0) return null;
       Element firstslote=null;      
 
       int cnt=nl.getLength();
	   for (int i=0;i<cnt;i++)
	   {
	     Element slote=(Element)nl.item(i);
	     String name =slote.getAttribute("name");
	     if (name.equalsIgnoreCase(key))
	     {
	    	String value=_readSlotValue(slote);	    	
    	    sysLog.debug(" createtionDateTime = "+value);
	    	return value;
	     }
 	   }
	   return null;
  }
  
  /**
   * Works like _getDocumentUniqueID, but uses the patient-id identification scheme.
   */
  private String _getPatientID(Element elex) throws Exception
  {
	   NodeList list=_fetchV2orV3_rim_Element(elex,"ExternalIdentifier");
	   int cnt=list.getLength();
	   for (int i=0;i<cnt;i++)
	   {
        Element el=(Element)list.item(i);
        String value=el.getAttribute("identificationScheme");
        if ("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427".equals(value))
        {
    	  return el.getAttribute("value");
        }
	   }

	   return null;
  }

  /**
   * Builds a detached Slot, ValueList and Value tree in the element's document, which the caller
   * must insert. Values stop at the first null entry, so unused chunk positions are skipped.
   */
  private Element _createSlot(Element elex,String key,String v[]) throws Exception
  {
   String nsp="urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
   
   Element slot=elex.getOwnerDocument().createElementNS(nsp,"Slot");
   slot.setAttribute("name",key);

   sysLog.debug("Create Slot :"+key+" -> ");
   
   Element vallist=elex.getOwnerDocument().createElementNS(nsp,"ValueList");
   slot.appendChild(vallist);
   
   for (int i=0;i<v.length&&v[i]!=null;i++)
   {
	Element val=elex.getOwnerDocument().createElementNS(nsp,"Value");  
	vallist.appendChild(val);
	val.setTextContent(v[i]);
	sysLog.debug("    "+v[i]);
   }
   
   return slot;
  }
  
  /**
   * Values longer than this many characters are split into chunks.
   */
  private static int MaxLenURI=128;
  /**
   * Replaces every Slot whose name matches key, ignoring case, with one new Slot holding value. It
   * throws if the element has no Slot at all, because the new slot is placed before the first
   * existing one.
   */
  private void _createSlotAndRemoveOld(Element elex,String value,String key,boolean verifyHashAndSize) throws Exception
  {
	int maxLen=MaxLenURI;  
	String v[]={value};
	
	int len=value.length();
	
	// Example: a 300-character value gives cnt = 300/128+2 = 4. The chunks [0,126), [126,252) and
	// [252,300) are stored as "1|", "2|" and "3|" plus their text, and v[3] stays null. A value of
	// 128 characters or fewer stays a single Value without a prefix.
	if (len>maxLen)
	{
		int cnt=len/maxLen+2;
		int start=0;
		int end=maxLen-2;
		v=new String[cnt];
		
		// Each chunk takes maxLen-2 = 126 characters, and the loop ends once start reaches the
		// value length.
		for (int i=0;i<cnt&&start!=len;i++)
		{
		 v[i]=(i+1)+"|"+value.substring(start,end);
		 start=end;
		 if ((end+(maxLen-2))>len)
		   end=len;
		 else
		   end+=(maxLen-2);
		}
	}

    NodeList nl=_fetchV2orV3_rim_Element(elex,"Slot");
    if (nl==null||nl.getLength()==0) throw new Exception("No Slot's found !");
    
    Vector deletableSlots=new Vector();
    Element firstslote=null;      
    
    int cnt=nl.getLength();
    // The matching slots are collected before the new slot is inserted, so the new slot is never
    // among those removed. cnt is read before the live list changes.
    for (int i=0;i<cnt;i++)
    {
      Element slote=(Element)nl.item(i);
      if (i==0) firstslote=slote;
      String name =slote.getAttribute("name");
      if (name.equalsIgnoreCase(key))
      {
    	// The check uses the exact lowercase names size and hash. With verifyHashAndSize, the
    	// submitted value must equal the generated one, ignoring case, or an XDSException is
    	// thrown.
    	if ("size".equals(name)||"hash".equals(name))
    	{
  	      if (verifyHashAndSize)
  	      {
  	        _compareSlotValues(slote,name,value);	
  	      }

  	      deletableSlots.addElement(slote);//delete old values
    	}
    	else
    	  deletableSlots.addElement(slote);//delete all
      }
    }
 
    
    
	Element slot=_createSlot(elex,key,v);
	// Inserted into the parent of the first Slot in document order, directly before that slot.
	firstslote.getParentNode().insertBefore(slot,firstslote);
	
	if (deletableSlots.size()>0)
	{
	  for (int i=0;i<deletableSlots.size();i++)
	  {
		Element mustDelete=(Element)deletableSlots.elementAt(i);
		mustDelete.getParentNode().removeChild(mustDelete);
	  }
	}
	
  }

  /**
   * Removes only the first Slot whose name matches, ignoring case. When no slot matches, nothing
   * happens, but an element with no slots at all throws.
   */
  private void _deleteSlot(Element elex,String key) throws Exception
  {

    NodeList nl=_fetchV2orV3_rim_Element(elex,"Slot");
    if (nl==null||nl.getLength()==0) throw new Exception("No Slot's found !");
    
    Vector deletableSlots=new Vector();
    
    int cnt=nl.getLength();
    for (int i=0;i<cnt;i++)
    {
      Element slote=(Element)nl.item(i);
      String name =slote.getAttribute("name");
      if (name.equalsIgnoreCase(key))
      {
          deletableSlots.addElement(slote);
          break;
      }
    }
    
	if (deletableSlots.size()>0)
	{
	  for (int i=0;i<deletableSlots.size();i++)
	  {
		Element mustDelete=(Element)deletableSlots.elementAt(i);
        sysLog.debug("Delete Slot:"+mustDelete.getAttribute("name"));
		mustDelete.getParentNode().removeChild(mustDelete);
	  }
	}
	
  }
  
  /**
   * Drops everything up to and including the first "|", so "2|abc" gives "abc"; text without "|"
   * is returned unchanged.
   */
  private String _readValue(String s)
  {
  	 if (s==null) return s;
  	 int index=s.indexOf("|");
  	 if (index==-1) return s;  	 
  	 return s.substring(index+1);
  }
   
  /**
   * Concatenates all Value texts in order after stripping the chunk prefixes, which undoes the
   * split. With no Value elements the result is "".
   */
  private String _readSlotValue(Element slot)
  {
    String value="";
	NodeList list=_fetchV2orV3_rim_Element(slot,"Value");
	int cnt=list.getLength();
	for (int i=0;i<cnt;i++)
	{
     Element el=(Element)list.item(i);
     String str=_readValue(el.getFirstChild().getNodeValue());
     value=value.concat(str);
	}
	return value;
  }
  
  /**
   * Compares ignoring case. An old slot with no values reads as "", so it differs from any
   * non-empty generated value and throws.
   */
  private void _compareSlotValues(Element slote,String name,String value) throws Exception
  {
	String oldvalue=_readSlotValue(slote);
	if (oldvalue==null) return;
	
	if (!oldvalue.equalsIgnoreCase(value))
	{
	 throw new XDSException("Found Slot "+name+" with diff. value ("+oldvalue+") , generated one ("+value+") !","XDSRepositoryMetadataError");
	}
  }

  /**
   * A missing setting defaults to "true", and only "true" in any case enables it. userarg must be
   * an IdentC.
   */
  protected boolean _allowSubmitDublicateDocUniqueID(Object userarg) throws IOException
  {
    IdentC ident=(IdentC)userarg;
   
    String stat=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.allowSubmitDublicateDocUniqueID,"true");
    return "true".equalsIgnoreCase(stat);
  }

  /**
   * Same default and parsing as the duplicate setting. When enabled, the creation time is passed
   * to the storage.
   */
  protected boolean _useDocumentEntryCreationTimeAsContainer(Object userarg) throws IOException
  {
    IdentC ident=(IdentC)userarg;
   
    String stat=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.useDocumentEntryCreationTimeAsContainer,"true");
    return "true".equalsIgnoreCase(stat);
  }

  
  
 /**
  * Returns the document id, MIME type and patient id. A "SaveDocumentSet-b" responseAction
  * replaces any existing copy instead of comparing against it.
  */
 public StoreInfo store(Vector <SQLUriHandler.RepUriData>  storedfnames,IdentC ident,boolean verifyHashAndSize,String responseAction) throws Exception
 {
   StoreInfo storeinf=new StoreInfo();
   
   String repositoryUniqueID=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.repositoryUID);
   
   String documentUniqueID=_getDocumentUniqueID(extrinsiObject);
   if (documentUniqueID==null||documentUniqueID.length()==0) throw new Exception("Missing XDSDocumentEntry.uniqueId for id:"+oneatt.id);
   
   String patID=_getPatientID(extrinsiObject);
   if (patID==null||patID.length()==0) throw new Exception("Missing XDSDocumentEntry.patientID for id:"+oneatt.id);

   String mdCreationTime=null;
   if (_useDocumentEntryCreationTimeAsContainer(ident))
   {
	 mdCreationTime=_getDocumentCreationDateTime(extrinsiObject);   
   }
  
   boolean allowSubmitDublicateDocUniqueID=_allowSubmitDublicateDocUniqueID(ident);

   sysLog.debug("documentUniqueID:"+documentUniqueID);
   sysLog.debug("patID:"+patID);
   
   String mime=extrinsiObject.getAttribute("mimeType");
   
   storeinf.setDocUniqueID(documentUniqueID);
   storeinf.setMimeType(mime);
   storeinf.setPatID(patID);
   
   StoreData fsd=StorageFactory.createStorageHandl(ident);
   
   
   // lastModified is the current local time written as 14 digits, from the year down to the
   // second.
   SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
   String lastModified=sdf.format(new Date());
   
   SQLUriHandler h=new SQLUriHandler(ident);

   SQLUriHandler.RepUriData existsRepDta=h.checkIfExists(documentUniqueID,repositoryUniqueID);
   
   sysLog.debug("1) existsRepDta:"+existsRepDta+" docuid:"+documentUniqueID+" repositoryUniqueID:"+repositoryUniqueID);

   // For this action the existing row is deleted and the document is treated as new, so the
   // duplicate rule and the hash comparison do not apply.
   if (responseAction.equals("urn:spirit:2012:SaveDocumentSet-bResponse"))
   {
   	  sysLog.debug("urn:spirit:2012:SaveDocumentSet-bResponse -> delete old doc and save new ONE !");
	  h.delete(documentUniqueID,repositoryUniqueID);
	  existsRepDta=null;
   }
   
   // When duplicates are not allowed, an existing document with this id is rejected before
   // anything is written.
   if (!allowSubmitDublicateDocUniqueID&&existsRepDta!=null) 
	 throw new XDSException("{XDSNonIdenticalHash} Error: XDSDocumentEntry.uniqueId ("+documentUniqueID+")  already stored (xds_repository.properties allowSubmitDublicateDocUniqueID=false)!","XDSNonIdenticalHash");
   
   // The last flag tells the storage whether a record already exists for this id.
   SQLUriHandler.RepUriData repdata=fsd.store(oneatt.datahandl.getInputStream(),documentUniqueID,repositoryUniqueID,mime,lastModified,patID,existsRepDta!=null,mdCreationTime);

   //write generated values to metadata

   sysLog.debug("StoreMode:"+fsd.getStoreMode());
   
   try
   {
   //add repositoryUniqueId
   _createSlotAndRemoveOld(extrinsiObject,repositoryUniqueID,"repositoryUniqueId",verifyHashAndSize);
       						
   //add size
   _createSlotAndRemoveOld(extrinsiObject,""+repdata.getDocsize(),"size",verifyHashAndSize);
       						
   //add hash
   _createSlotAndRemoveOld(extrinsiObject,repdata.getDocDataDigest(),"hash",verifyHashAndSize);

   //remove URI slot
   _deleteSlot(extrinsiObject,"URI");
   }
   catch (Exception e)
   {
	   sysLog.error(e);
       // The new content is deleted when no record existed, or when it differs from the existing
       // one apart from lastModified.
       if (existsRepDta==null||!repdata.isEqualToWithoutLastModified(existsRepDta))
       {
         fsd.delete(repdata);
       }
	   throw e;
   }
       						
   try
   {
     // Compares only when a record existed. Equal hash and size are accepted; anything else throws
     // XDSNonIdenticalHash.
     checkSizeHash(repdata,existsRepDta);
   }
   catch (Exception e)
   {
	   sysLog.error(e);
       // existsRepDta is non-null here, because checkSizeHash returns without error when it is
       // null.
       if (!repdata.isEqualToWithoutLastModified(existsRepDta))
       {
         fsd.delete(repdata);
       }
	   throw e;	   
   }

   try
   {
     // Only a new document gets a URI-table row; an existing document keeps its row.
     if (existsRepDta==null)
     {
     	h.insert(repdata);
     }
   }
   catch (Exception e)
   {
	   sysLog.error(e);
	   // The written content is removed before the insert error is rethrown.
	   fsd.delete(repdata);
	   throw e;
   }

   // Only records that were newly inserted are handed back through storedfnames.
   if (existsRepDta==null)
   {
     storedfnames.addElement(repdata);
   }
   else
   {//already stored
    
    // Hash and size already match here. If the records still differ in other fields, ignoring
    // lastModified, the new copy is removed and the existing record is kept.
    if (!repdata.isEqualToWithoutLastModified(existsRepDta))
    {
      //discard the newly written copy
      fsd.delete(repdata);
    }
   
   }
     
   return storeinf;
 }

  
 /**
  * The hash strings are compared exactly, including case, unlike the case-insensitive slot
  * comparison in _compareSlotValues.
  */
 private void checkSizeHash(SQLUriHandler.RepUriData repdata,SQLUriHandler.RepUriData existRepdata) throws Exception
 {
  sysLog.debug("checkSizeHash:"+repdata+" exist:"+existRepdata);
  
  if (existRepdata==null) return;
  
  sysLog.debug("checkSizeHash: old hash:"+existRepdata.getDocDataDigest()+" new hash:"+repdata.getDocDataDigest());
  
  if (repdata.getDocDataDigest().equals(existRepdata.getDocDataDigest())&&
  	  repdata.getDocsize()==existRepdata.getDocsize())
  {
    sysLog.debug("Info: Document ("+repdata.getDocuid()+" with hash ("+repdata.getDocDataDigest()+") and size ("+repdata.getDocsize()+") already stored!");		  
  }
  else
  {
    throw new XDSException("{XDSNonIdenticalHash} Error: XDSDocumentEntry.uniqueId ("+repdata.getDocuid()+") with diff. hash (new:"+repdata.getDocDataDigest()+" old:"+existRepdata.getDocDataDigest()+") already stored!","XDSNonIdenticalHash");		  
  }
 }
}
