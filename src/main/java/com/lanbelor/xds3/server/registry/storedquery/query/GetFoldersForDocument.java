/*
 * Finds the ids of RegistryPackages that hold a given document. A package qualifies when a
 * HasMember association links it to the document and it carries a Classification with a fixed
 * node. The document is picked by unique id when that is given, otherwise by entry UUID. An
 * optional association status narrows the association, and the result is one prepared statement.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFoldersForDocument  extends AbstractQuery
{

	

	public int getResultType()
	{
		return REGISTRY_PACKAGE_RT;
	}

	

	protected void _init()
	{
		sqlFrom = new StringBuffer("SELECT fol.id from RegistryPackage fol ");
	}



	public void setParameters(HashMap params)
	{
		queryParams = params;
	}


	public void setQueryID(String queryid)
	{
		queryID = queryid;
	}


	protected void _parse(HashMap<String, String>associds,Document result) throws Exception
	{
		throw new Exception("Not implemented ! _parse (Element) !!");
	}
	protected void _parseXpath(Element result) throws Exception
	{
		throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
	}

	protected void _parse(Document results) throws Exception
	{
		String[] value = getMatchingAndValue("$XDSDocumentEntryUniqueId");
		String[] asstatus = getMatchingAndValue("$XDSAssociationStatus");


		sqlStmt=new PrepareSQLData[1];


		String sql = "";

		// The unique-id form resolves the document inside the subquery through an
		// ExternalIdentifier row with a fixed identification scheme. Both forms share the same
		// association and classification joins.
		if(value != null)
			sql = "SELECT fol.id FROM RegistryPackage fol, Association a, ExtrinsicObject doc,  Classification c WHERE doc.id IN ( " +
					"SELECT doc.id FROM ExtrinsicObject doc,  ExternalIdentifier uniqId WHERE uniqId.registryobject = doc.id AND " +
					" uniqId.identificationScheme  "+_setParams("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab")+" AND uniqId.value "+_setParams(value)+"  ) AND "
					+ " a.targetObject = doc.id AND "
					+ " a.associationType  "+_setParams("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")+" AND a.sourceObject = fol.id AND "
					+ " c.classifiedObject = fol.id AND "
					+ " c.classificationNode  "+_setParams("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2")+" ";
		else
		{

			// Reached only when no unique id was supplied, so the entry UUID parameter decides the
			// document.
			value = getMatchingAndValue("$XDSDocumentEntryEntryUUID");
			sql = "SELECT fol.id FROM RegistryPackage fol, Association a, ExtrinsicObject doc,  Classification c "
					+ "WHERE doc.id IN (SELECT doc.id FROM ExtrinsicObject doc WHERE   doc.id "+_setParams(value)+" ) AND "
					+ " a.targetObject = doc.id AND "
					+ " a.associationType  "+_setParams("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")+" AND a.sourceObject = fol.id AND "
					+ " c.classifiedObject = fol.id AND "
					+ " c.classificationNode  "+_setParams("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2")+" ";
		}


		// Appended at the end so that its placeholder follows every value the query body added.
		if(asstatus != null)
			sql = sql.concat(" and a.status "+_setParams(asstatus)+" ");

		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
	}



}
