package com.lanbelor.xds3.server.registry;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.registry.storedquery.query.AbstractQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Finds the patient ids linked to a patient id. The registry keeps no links between patient
 * ids: an HL7 v3 merge replaces the id in xdspat and a re-link (XPID) copies the documents to the
 * new id, so a patient id is linked to itself only.
 */
public class FindPatients
{
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	// stored-query parameters that carry patient ids
	private static final String[] patientParams = { "$XDSDocumentEntryPatientId",
			"$XDSSubmissionSetPatientId", "$XDSFolderPatientId", "$patientId" };

	private IdentC ident = null;

	public FindPatients(IdentC ident)
	{
		this.ident = ident;
	}

	/**
	 * Returns the ids linked to patID (Strings), with patID itself first when includeSelf is set.
	 */
	public Vector getLinkedPatientIDs(String patID, boolean includeSelf) throws Exception
	{
		Vector<String> v = new Vector<String>();
		if (includeSelf && patID != null)
		{
			v.addElement(patID);
		}
		sysLog.debug("getLinkedPatientIDs(" + ident + "):" + patID + " -> " + v);
		return v;
	}

	/**
	 * Widens every patient-id parameter ('id' or ('a','b'), also the name#n# repeats) to the ids
	 * linked to its values. A parameter whose ids have no further links stays as it is.
	 */
	public void changeLinkedPatientIDsStoredQuery(HashMap<String, String> queryParams) throws Exception
	{
		for (Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			if (key.endsWith("#"))
			{
				key = key.substring(0, key.indexOf("#"));
			}
			if (!_isPatientParam(key))
			{
				continue;
			}
			Vector<String> ids = new Vector<String>();
			StringTokenizer st = new StringTokenizer(AbstractQuery.removeOuterParentheses(entry.getValue()), ",");
			while (st.hasMoreTokens())
			{
				ids.addElement(st.nextToken().replace("'", "").trim());
			}
			Vector<String> linked = new Vector<String>();
			for (int i = 0; i < ids.size(); i++)
			{
				Vector v = getLinkedPatientIDs(ids.elementAt(i), true);
				for (int ii = 0; ii < v.size(); ii++)
				{
					String id = (String) v.elementAt(ii);
					if (!linked.contains(id))
					{
						linked.addElement(id);
					}
				}
			}
			if (linked.equals(ids))
			{
				continue;
			}
			StringBuffer sb = new StringBuffer("(");
			for (int i = 0; i < linked.size(); i++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append("'").append(linked.elementAt(i)).append("'");
			}
			sb.append(")");
			sysLog.debug("changeLinkedPatientIDsStoredQuery: " + entry.getKey() + " " + entry.getValue() + " -> " + sb);
			entry.setValue(sb.toString());
		}
	}

	private boolean _isPatientParam(String key)
	{
		for (int i = 0; i < patientParams.length; i++)
		{
			if (patientParams[i].equals(key))
			{
				return true;
			}
		}
		return false;
	}
}
