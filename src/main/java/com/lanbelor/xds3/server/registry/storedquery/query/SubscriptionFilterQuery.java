/*
 * Turns the parameters of a DSUB filter query into compiled XPath expressions stored in
 * xpathExpression. The query id picks a row table in FILTERS; each row whose parameter was
 * supplied yields one expression, and rows without a parameter are skipped. The SQL entry points
 * throw, so _parseXpath(Element) is the only working parse. getResultType reports documents for
 * the DocumentEntry filter id and registry packages for every other id.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DSUB subscription filters (DocumentEntry, Folder and SubmissionSet queries): XPath expressions
 * that a submitted ExtrinsicObject or RegistryPackage must all fulfil. They are only matched, never
 * run as SQL.
 */
public class SubscriptionFilterQuery extends AbstractQuery
{
	/**
	 * Per query id the rows {kind, parameter, scheme}: "id" an ExternalIdentifier value, "code" a
	 * classification code (its scheme parameter is the name + "Scheme"), "author" the authorPerson of
	 * the author classification, "recipient" the intendedRecipient slot.
	 */
	private static final HashMap<String, String[][]> FILTERS = new HashMap<String, String[][]>();
	static
	{
		// Rows are processed in array order, so the compiled expressions follow the order of this
		// table, not the order of the request parameters.
		FILTERS.put("urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66", new String[][] {
			{"id", "$XDSDocumentEntryPatientId", "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427"},
			{"code", "$XDSDocumentEntryClassCode", "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a"},
			{"code", "$XDSDocumentEntryTypeCode", "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983"},
			{"code", "$XDSDocumentEntryPracticeSettingCode", "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead"},
			{"code", "$XDSDocumentEntryHealthcareFacilityTypeCode", "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1"},
			{"code", "$XDSDocumentEntryEventCodeList", "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4"},
			{"code", "$XDSDocumentEntryConfidentialityCode", "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f"},
			{"code", "$XDSDocumentEntryFormatCode", "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d"},
			{"author", "$XDSDocumentEntryAuthorPerson", "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d"},
		});
		FILTERS.put("urn:uuid:9376254e-da05-41f5-9af3-ac56d63d8ebd", new String[][] {
			{"id", "$XDSFolderPatientId", "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a"},
			{"id", "$XDSFolderUniqueId", "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a"},
			{"code", "$XDSFolderCodeList", "urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5"},
		});
		FILTERS.put("urn:uuid:fbede94e-dbdc-4f6b-bc1f-d730e677cece", new String[][] {
			{"id", "$XDSSubmissionSetPatientId", "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446"},
			{"id", "$XDSSubmissionSetSourceId", "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832"},
			{"recipient", "$XDSSubmissionSetIntendedRecipient", null},
			{"author", "$XDSSubmissionSetAuthorPerson", "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d"},
			{"code", "$XDSSubmissionSetContentType", "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500"},
		});
	}

	protected void _init()
	{

	}

	public int getResultType()
	{
		// Any other id, including null, yields REGISTRY_PACKAGE_RT.
		return "urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66".equals(queryID) ? DOCUMENT_RT : REGISTRY_PACKAGE_RT;
	}

	public void setParameters(HashMap params)
	{
		queryParams = params;
	}

	public void setQueryID(String queryid)
	{
		queryID = queryid;
	}

	protected void _parse(HashMap<String, String> associds, Document result) throws Exception
	{
		throw new Exception("Not implemented ! _parse (HashMap) !!");
	}

	protected void _parse(Document results) throws Exception
	{
		throw new Exception("Not implemented ! _parse (Document) !!");
	}

	/**
	 * The expressions are evaluated with the matched element as context node, so each starts at ".".
	 * A wildcard ("*") identifier adds no expression.
	 */
	protected void _parseXpath(Element result) throws Exception
	{
		String[][] rows = FILTERS.get(queryID);
		// An unknown query id fails before anything is built, so an xpathExpression array from an
		// earlier call stays in place.
		if(rows == null) throw new Exception("Unknown subscription filter:"+queryID);
		Vector<String> v = new Vector<String>();
		for(int i=0;i<rows.length;i++)
		{
			// Index 1 of the returned pair holds the value text. A null result means the parameter
			// was not given, and the row adds nothing.
			String[] val = getMatchingAndValue(rows[i][1]);
			if(val == null) continue;
			// "code" rows look up their scheme parameter as the row name plus "Scheme", e.g.
			// $XDSDocumentEntryClassCodeScheme. The remaining kind, "recipient", reaches the last
			// branch and uses no scheme, since its row holds null.
			if("id".equals(rows[i][0]))
			{
				if(_modifyPatientIDForXpath(val[1]).length() == 0) continue;
				// This path has no leading "." but is still relative, so it is evaluated from the
				// context node. Example: ids a and b under scheme S give
				// rim:ExternalIdentifier[@identificationScheme='S' and (@value='a' or
				// @value='b')].
				StringBuffer sb = new StringBuffer("rim:ExternalIdentifier[@identificationScheme='"+rows[i][2]+"' and (");
				List<String> ids = _splitValueList(val[1]);
				for(int j=0;j<ids.size();j++)
				{
					// "or" is placed only between alternatives, so a single id gives just
					// (@value='a').
					sb.append((j > 0 ? " or " : "")+"@value='"+ids.get(j)+"'");
				}
				v.addElement(sb.append(")]").toString());
			}
			else if("code".equals(rows[i][0]))
				v.addElement("."+_createCodeXPath(val, rows[i][2], getMatchingAndValue(rows[i][1]+"Scheme")));
			else if("author".equals(rows[i][0]))
				v.addElement("."+_createAuthorPersonXPath(val, rows[i][2]));
			else
				v.addElement("."+_createIntendedRecipientXPath(val));
		}
		sysLog.debug("DSUB filter:"+v);
		// The array is rebuilt on every call and sized to the expressions found; if no listed
		// parameter was supplied, it is empty.
		xpathExpression = new XPathExpression[v.size()];
		for(int i=0;i<v.size();i++)
		{
			// A malformed expression makes compile throw at this point, leaving the new array only
			// partly filled.
			xpathExpression[i] = xpath.compile(v.elementAt(i));
		}
	}
}
