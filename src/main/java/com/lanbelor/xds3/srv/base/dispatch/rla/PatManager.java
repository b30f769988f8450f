/*
 * Supplies the patient IDs linked to a patient as a map from an ID in ID^^^&domain&ISO form to its
 * domain root; the constructor only stores the patient ID, domain and registry identity.
 */
package com.lanbelor.xds3.srv.base.dispatch.rla;

import com.lanbelor.xds3.server.cfg.IdentC;

import java.util.HashMap;

public class PatManager
{
  private String patid="";
  private String patdomain="";
  private IdentC ident=null;
  
  public PatManager(String patid,String patdomain,IdentC ident)
  {
	  this.patid=patid;
	  this.patdomain=patdomain;
	  this.ident=ident;
  }
  
  public HashMap<String,String> getLinkedIDs()  throws Exception
  {
	  String pixHl7ConnectionName="";
	  String pixSendingApplicationName="";
	  String pixSendingFacilityName="";
	  
	  
	  // The connection name is set to an empty string just above, so this early return of an empty
	  // map is not taken.
	  if ((pixHl7ConnectionName!=null) && (pixHl7ConnectionName.length()!=0))
	  {
		  return new HashMap<String,String>();
	  }
	  // without a PIX connection a fixed set of linked IDs is returned
	  HashMap<String,String> map=new HashMap<String,String>();
	  map.put("1234^^^&1.4.40.3.10.10.10.22.20131017154442271.3277&ISO",
			  "1.4.40.3.10.10.10.22.20131017154442271.3277");
	  map.put("44^^^&1.3.6.1.4.1.21998.10.10.10.19.20131024125513171.32770&ISO",
			  "1.3.6.1.4.1.21998.10.10.10.19.20131024125513171.32770");
	  return map;
  }
}
