/*
 * Validates and normalises the metadata of an ebXML SubmitObjectsRequest in an XDS registry before
 * it is stored. It checks required fields, duplicate or conflicting document uniqueIds and hashes,
 * duplicate submission set uniqueIds, the patient identity and the structure of every Association.
 * Each method that takes a message returns at once unless it is a SubmitObjectsRequest; otherwise
 * it flattens the object list through BindingUtility, picks typed subsets with XdsUtil and
 * compares them with rows fetched through SQLPersistenceManagerImpl. _handlAssocs resolves each
 * association end first inside the message and then in the database, assigns the numeric kinds
 * listed in the class comment and checks which kinds may be linked for the request action. Several
 * steps also change data: statuses defaulted to Approved, version info and LIDs cleared, Folder
 * lastUpdateTime slots rewritten in the message and the database, and replaced entries deprecated.
 */
package com.lanbelor.xds3.server.registry;

import com.lanbelor.xds.srv.tools.XDSPATtool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.CacheHanlder;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;
import com.lanbelor.xds3.server.ebxml.spirit.version.IHEVersion;
import com.lanbelor.xds3.server.ebxml.spirit.version.UpdateMetadataUtil;
import com.lanbelor.xds3.server.util.OIDFactory;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.hl7.v3.SQLHL7V3Handl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.oasis.ebxml.registry.bindings.lcm.SubmitObjectsRequest;
import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.AssociationType1;
import org.oasis.ebxml.registry.bindings.rim.Classification;
import org.oasis.ebxml.registry.bindings.rim.ExternalIdentifier;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectListType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.oasis.ebxml.registry.bindings.rim.Slot;
import org.oasis.ebxml.registry.bindings.rim.Value;
import org.oasis.ebxml.registry.bindings.rim.ValueList;
import org.oasis.ebxml.registry.bindings.rim.ValueListType;

// Object kinds used in AssocData: 1 = Folder, 2 = Document, 3 = SubmissionSet, 4 = Association
public class XDSRegistry
{
	/**
	 * One static logger on the "XDS3" channel, shared by every instance; debug output traces each
	 * validation step and error output records exceptions before they are rethrown.
	 */
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * Helper that picks typed subsets (associations, submission sets, folders, extrinsic objects,
	 * uniqueIds, patient ids, slots) out of the flattened registry object list; the constructor
	 * creates it once, and the message-checking methods share it.
	 */
	private XdsUtil xdsutil = null;

	public XDSRegistry()
	{
		xdsutil = new XdsUtil();
	}

	/**
	 * Mutates the message in place, so it must run before any step that stores the objects or
	 * relies on their status. reqAction is handed on to UpdateMetadataUtil.
	 */
	public void updateXMLAndLidCheck(String reqAction, Object message, IdentC ident) throws Exception
	{
		// Prüft die XML Datei und setzt "availabilityStatus=approved" und setzt LID=null
		_addAvailabilityAttributeAndLIDcheck(reqAction, message, ident);
	}

	/**
	 * Only HasMember associations are checked; any other type passes. _handlAssocs calls this
	 * after _checkAssocType, which has already rejected a null association type, so assocType is
	 * not null here. The type is compared case-insensitively, and any Classification at all on
	 * such an association is an error.
	 */
	private void _checkAssocClassification(Association ass) throws Exception
	{
		String assocType = ass.getAssociationType();
		if (assocType.equalsIgnoreCase("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember"))
		{
			List classlist = ass.getClassification();
			sysLog.debug("_checkClassification: classlist:" + classlist);
			if (classlist != null && classlist.size() > 0)
			{
				throw new XDSException("Error: Found Classification on Association with type(" + assocType
						+ ")", "XDSMetadataError");
			}
		}
	}

	/**
	 * Returns null for any other association type, for a null slot list, or when neither status
	 * slot is present. When both are present and differ, it returns {newStatus, origStatus} with
	 * the new status first. It throws when a status slot has not exactly one value, when a slot
	 * appears twice, when only one of the pair is present, or when the two are equal. Example:
	 * OriginalStatus=Approved and NewStatus=Deprecated give {Deprecated, Approved}; _handlAssocs
	 * only tests the result for null.
	 */
	public String[] getUpdateAvailabilityStatus(AssociationType1 ex) throws Exception
	{
		String assocType = ex.getAssociationType();
		if (!"urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus".equals(assocType))
		{
			return null;
		}
		String newStatus = null;
		String origStatus = null;

		List l = ex.getSlot();
		if (l == null)
		{
			return null;
		}

		Iterator it = l.iterator();
		while (it.hasNext())
		{
			Slot sl = (Slot) it.next();
			String name = sl.getName();
			// Slot names are matched case-insensitively; all other slots on the association are
			// ignored.
			if ("OriginalStatus".equalsIgnoreCase(name)
					|| "NewStatus".equalsIgnoreCase(name))
			{
				ValueListType vlist = sl.getValueList();
				List valueList = vlist.getValue();
				int vcnt = valueList.size();
				// With exactly one value enforced, the inner loop runs once per slot. A second
				// slot of the same name is caught through the non-null check on origStatus or
				// newStatus, not through the value count.
				if (vcnt != 1)
				{
					throw new Exception("_getUpdateAvailabilityStatus: Found " + name
							+ "-Slot with no or more than one value !(associd:" + ex.getId() + ")");
				}
				for (int ii = 0; ii < vcnt; ii++)
				{
					Value vValueListTypeItem = (Value) valueList.get(ii);
					String status = vValueListTypeItem.getValue();
					if ("OriginalStatus".equalsIgnoreCase(name))
					{
						if (origStatus != null)
						{
							throw new Exception("_getUpdateAvailabilityStatus: Found " + name
									+ "-Slot more than one time!(associd:" + ex.getId() + ")");
						}
						origStatus = status;
					}
					else
					{
						if (newStatus != null)
						{
							throw new Exception("_getUpdateAvailabilityStatus: Found " + name
									+ "-Slot more than one time!(associd:" + ex.getId() + ")");
						}
						newStatus = status;
					}
				}
			}
		}
		sysLog.debug("_getUpdateAvailabilityStatus for id:" + ex.getId() + " origStatus:" + origStatus
				+ " newStatus:" + newStatus);
		// The order of the branches fixes which error is reported: missing NewStatus is checked
		// before missing OriginalStatus, and equality only once both are known.
		if (newStatus == null && origStatus == null)
		{
			return null;
		}
		else if (newStatus == null)
		{
			throw new Exception("_getUpdateAvailabilityStatus: Missing NewStatus Slot-Value!(associd:"
					+ ex.getId() + ")");
		}
		else if (origStatus == null)
		{
			throw new Exception("_getUpdateAvailabilityStatus: Missing OrigialStatus Slot-Value!(associd:"
					+ ex.getId() + ")");
		}
		else if (origStatus.equals(newStatus))
		{
			throw new Exception(
					"_getUpdateAvailabilityStatus: OrigialStatus Slot-Value == NewStatus Slot-Value (associd:"
							+ ex.getId() + ")");
		}
		else
		{
			return new String[]
			{ newStatus, origStatus };
		}
	}

	/**
	 * Collects the urn:elga-bes:elgaFlag and elgaHash slot values. Each must carry exactly one
	 * value and appear at most once. Unlike getUpdateAvailabilityStatus it does not filter on the
	 * association type; _handlAssocs calls it only for NonVersioningUpdate associations, with
	 * bothMustExist=true. A null slot list gives null, and otherwise the result is {flag, hash}.
	 */
	public String[] getNonVersioningUpdate(AssociationType1 ex, boolean bothMustExist) throws Exception
	{
		ex.getAssociationType();

		String elgaFlag = null;
		String elgaHash = null;

		List l = ex.getSlot();
		if (l == null)
		{
			return null;
		}

		Iterator it = l.iterator();
		while (it.hasNext())
		{
			Slot sl = (Slot) it.next();
			String name = sl.getName();
			if ("urn:elga-bes:elgaFlag".equalsIgnoreCase(name)
					|| "urn:elga-bes:elgaHash".equalsIgnoreCase(name))
			{
				ValueListType vlist = sl.getValueList();
				List valueList = vlist.getValue();
				int vcnt = valueList.size();
				if (vcnt != 1)
				{
					throw new Exception("getNonVersioningUpdate: Found " + name
							+ "-Slot with no or more than one value !(associd:" + ex.getId() + ")");
				}
				for (int ii = 0; ii < vcnt; ii++)
				{
					Value vValueListTypeItem = (Value) valueList.get(ii);
					String status = vValueListTypeItem.getValue();
					if ("urn:elga-bes:elgaFlag".equalsIgnoreCase(name))
					{
						if (elgaFlag != null)
						{
							throw new Exception("getNonVersioningUpdate: Found " + name
									+ "-Slot more than one time!(associd:" + ex.getId() + ")");
						}
						elgaFlag = status;
					}
					else if ("urn:elga-bes:elgaHash".equalsIgnoreCase(name))
					{
						if (elgaHash != null)
						{
							throw new Exception("getNonVersioningUpdate: Found " + name
									+ "-Slot more than one time!(associd:" + ex.getId() + ")");
						}
						elgaHash = status;
					}
				}
			}
		}
		sysLog.debug("getNonVersioningUpdate for id:" + ex.getId() + " elgaFlag:" + elgaFlag + " elgaHash:"
				+ elgaHash);
		// In lenient mode the array is returned even when one or both entries are null, so callers
		// must check each element themselves.
		if (!bothMustExist)
		{
			return new String[]
			{ elgaFlag, elgaHash };
		}

		if (elgaFlag == null || elgaHash == null)
		{
			throw new Exception(
					"getNonVersioningUpdate Error: Missing elgaFlag/elgaHash Slot-Value!(associd:" + ex.getId()
							+ ")");
		}
		else
		{
			return new String[]
			{ elgaFlag, elgaHash };
		}
	}

	/**
	 * Matches only the exact, case-sensitive IsSnapshotOf type string; _checkAssocType compares
	 * the same type case-insensitively.
	 */
	private boolean _isSnapShotAssoc(String assocType) throws Exception
	{
		if (!"urn:ihe:iti:2010:AssociationType:IsSnapshotOf".equals(assocType))
		{
			return false;
		}
		return true;
	}

	private boolean _checkDuplicateAssoc(String sourceid, String targetid, IdentC ident) throws Exception
	{
		String sql = "Select id from Association where targetObject = '" + targetid + "'"
				+ " and sourceObject = '" + targetid + "'";
		Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(ident, sql,
				"Association", new String[]
				{ "id" });
		if (v.size() == 0)
		{
			return false;
		}
		sysLog.debug("_checkDuplicateAssoc:" + v);
		return true;
	}

	/**
	 * Core association check for a submission. It requires at least one SubmissionSet and one
	 * Association and rejects repeated source/target pairs. Each association then gets a default
	 * status, a type-versus-action check and slot parsing, and both ends are resolved in the
	 * message or the database. Kind rules and per-type rules follow. Every Folder→Doc association
	 * must also be the target of a SubmissionSet→Association link in the same message. patidsV is
	 * the set of linked patient ids that any end found in the database must belong to.
	 */
	private void _handlAssocs(Object message, Vector patidsV, String patientID, IdentC ident, String reqaction)
			throws Exception
	{
		if (!(message instanceof SubmitObjectsRequest))
		{
			return;
		}
		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);

		Vector<Association> assocV = xdsutil.getAssociation(al);

		Vector<RegistryPackage> subV = xdsutil.getSubmissionSet(al);
		Vector<RegistryPackage> foldV = xdsutil.getFolder(al);
		Vector<ExtrinsicObject> extV = xdsutil.getExtrinsicObject(al);
		if (subV.size() == 0)
		{
			throw new XDSException("Submit without SubmissionSet.", "XDSMetadataError");
		}
		if (assocV.size() == 0)
		{
			throw new XDSException("Submit without Association.", "XDSMetadataError");
		}
		if (foldV.size() == 0 && extV.size() == 0 && assocV.size() == 0)
		{
			throw new XDSException(
					"Only SubmissionSet without any other Object (ExtrinsisObject,RegistryPackage,Assoc) found.",
					"XDSMetadataError");
		}
		// The key joins source and target with "--". For example, two associations both from
		// urn:uuid:a to urn:uuid:b share the key "urn:uuid:a--urn:uuid:b", and the second one
		// throws even if the two have different types.
		HashMap<String, String> stH = new HashMap<String, String>();
		Iterator<Association> iterator = assocV.iterator();
		while (iterator.hasNext())
		{
			Association obj = iterator.next();
			String source = obj.getSourceObject();
			String target = obj.getTargetObject();
			String assocID = obj.getId();
			if (source == null || target == null || assocID == null)
			{
				throw new XDSException("AssociationError: Missing ID's source:" + source + " target:" + target
						+ " id:" + assocID, "XDSRegistryMetadataError");
			}
			String key = source + "--" + target;
			if (stH.containsKey(key))
			{
				throw new XDSException("Dublicate Association in Submission found : source:" + source
						+ " target:" + target + " id:" + assocID, "XDSRegistryMetadataError");
			}
			stH.put(key, "");
		}

		Vector<String> folderDocAssocsV = new Vector<String>();
		Vector<String> subAssocAssocsV = new Vector<String>();
		int size = al.size();
		for (int i = 0; i < size; i++)
		{
			Object o = al.get(i);
			if (o instanceof Association)
			{

				Association ex = (Association) o;
				// Version info is dropped from every association, and a null or empty status
				// becomes Approved, so the stored row has a status even when the submitter sent
				// none.
				ex.setVersionInfo(null);
				String axstat = ex.getStatus();
				if (axstat == null || axstat.length() == 0)
				{
					ex.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
				}

				String assocType = ex.getAssociationType();
				// The type check comes first: null types, types without a "urn:" prefix and known
				// types not allowed for reqaction are rejected before any slot is parsed.
				_checkAssocType(assocType, reqaction);
				boolean isSnapShot = _isSnapShotAssoc(assocType);
				
				
				// Update Availability
				String[] updateAvailStat = getUpdateAvailabilityStatus(ex);
				
				// Non Versioning Update
				String[] isNonVersioningUpdate = null;
				if ("urn:elga-bes:AssociationType:NonVersioningUpdate".equals(assocType))
				{
					isNonVersioningUpdate = getNonVersioningUpdate(ex, true);
				}

				_checkAssocClassification(ex);

				String assocID = ex.getId();
				String source = ex.getSourceObject();
				String target = ex.getTargetObject();

				if (source == null || target == null || assocID == null)
				{
					throw new XDSException("AssociationError: Missing ID's source:" + source + " target:"
							+ target + " id:" + assocID, "XDSRegistryMetadataError");
				}

				if (source.equals(assocID))
				{
					throw new XDSException("AssociationError: Source equals assocID (source:" + source
							+ " target:" + target + " id:" + assocID + ")",
							"XDSRegistryMetadataError");
				}
				if (target.equals(assocID))
				{
					throw new XDSException("AssociationError: Target equals assocID (source:" + source
							+ " target:" + target + " id:" + assocID + ")",
							"XDSRegistryMetadataError");
				}
				if (source.equals(target))
				{
					throw new XDSException("AssociationError: Source equals Target (source:" + source
							+ " target:" + target + " id:" + assocID + ")",
							"XDSRegistryMetadataError");
				}

				// Ends present in this message are resolved first. findObjectInDBAndCheck fills
				// whichever of ad.source and ad.target is still null, source first, so the source
				// lookup must stay ahead of the target lookup or a database-found target would be
				// stored as the source.
				AssocData ad = _createAssocData(source, target, subV, foldV, extV, assocV);
				// Status updates and non-versioning updates may point at objects already
				// Deprecated in the database, so the deprecated-status check is switched off for
				// them.
				boolean checkObjectStatus = true;
				if (updateAvailStat != null)
				{
					checkObjectStatus = false;
				}
				else if (isNonVersioningUpdate != null)
				{
					checkObjectStatus = false;
				}

				if (ad.source == null)
				{
					findObjectInDBAndCheck(ad, source, patidsV, ident, checkObjectStatus);
				}
				if (ad.target == null)
				{
					findObjectInDBAndCheck(ad, target, patidsV, ident, checkObjectStatus);
				}

				sysLog.debug("****************");
				sysLog.debug("AssocCheck:" + ad);
				sysLog.debug("Assoc ID:" + assocID);
				sysLog.debug("Assoc Source:" + source);
				sysLog.debug("Assoc Target:" + target);

				// By this point both ends are resolved (a database lookup that finds nothing
				// throws), so the kind pair can be checked.
				_checkAssocContent(ad.sourceType, ad.targetType);

				// For on-demand registration, every association in the message must link the
				// SubmissionSet (3) to a Doc (2) that is an ExtrinsicObject of this message with
				// the on-demand objectType that the error text names.
				if ("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction))
				{

					if (ad.sourceType != 3 || ad.targetType != 2)
					{
						throw new XDSException(
								"Found OnDemandDocument  but source != Sub or target != Doc",
								"XDSRegistryMetadataError");
					}
					if (!(ad.target instanceof ExtrinsicObject))
					{
						throw new XDSException(
								"OnDemandDocument must be inside the this Submission !",
								"XDSRegistryMetadataError");
					}
					String tobjType = ((ExtrinsicObject) ad.target).getObjectType();
					if (!"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248".equals(tobjType))
					{
						throw new XDSException(
								"OnDemandDocument must have objectType = urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248 but got:"
										+ tobjType, "XDSRegistryMetadataError");
					}
				}

				if (isNonVersioningUpdate != null)
				{
					// A NonVersioningUpdate must come from a SubmissionSet.
					if (ad.sourceType != 3)
					{
						throw new XDSException(
								"NonVersioningUpdate Error:found Assoc but sourceObject != Submissionset",
								"XDSRegistryMetadataError");
					}
					if (ad.target == null)
					{
						throw new XDSException(
								"NonVersioningUpdate Error: Target-Document must already be stored !",
								"XDSRegistryMetadataError");
					}
				}

				// Snapshot rules: the source must be an ExtrinsicObject in this message with the
				// snapshot objectType. The target must carry the on-demand objectType in
				// ad.targetObjectType, which only findObjectInDBAndCheck sets. A target found in
				// the message therefore leaves it null and fails this check, so in effect the
				// target must already be stored.
				if (isSnapShot)
				{
					if (!(ad.source instanceof ExtrinsicObject))
					{
						throw new XDSException("SnapShot Document must be inside this Submission !",
								"XDSRegistryMetadataError");
					}
					String sobjType = ((ExtrinsicObject) ad.source).getObjectType();
					if (!"urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1".equals(sobjType))
					{
						throw new XDSException(
								"SnapShot Source-Document must have objectType = urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1 but got:"
										+ sobjType, "XDSRegistryMetadataError");
					}
					if (ad.target == null)
					{
						throw new XDSException("SnapShot Target-Document must already be stored !",
								"XDSRegistryMetadataError");
					}
					if (!"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248".equals(ad.targetObjectType))
					{
						throw new XDSException(
								"SnapShot Target-Document must have objectType = urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248 but got:"
										+ ad.targetObjectType, "XDSRegistryMetadataError");
					}
				}

				// An availability change may only target a Doc (2) or a Folder (1). IHEVersion
				// then checks that the target id is the highest stored version; any other kind
				// throws with code XDSMetadataVersionError.
				if (updateAvailStat != null)
				{
					IHEVersion ihe = new IHEVersion();
					if (ad.targetType == 2)
					{
						ihe.checkIfHighestVersionedDocument(target, ident);
					}
					else if (ad.targetType == 1)
					{
						ihe.checkIfHighestVersionedRegistryPackage(target, ident);
					}
					else
					{
						throw new XDSException(
								"UpdateAvailabilityStatus: target must be a Folder or Doc (id:" + target
										+ ", type:" + ad.targetType + ")",
								"XDSMetadataVersionError");
					}
				}

				// Each Folder→Doc association id is recorded for the coverage check after the
				// loop. The folder's lastUpdateTime is written to the database right away, before
				// later associations have been validated.
				if (ad.sourceType == 1 && ad.targetType == 2)
				{
					folderDocAssocsV.addElement(assocID);
					updateFolderLastUpdateTime(source, ident);
				}
				// For a SubmissionSet→Association link, the target is an association id; it is
				// collected so that the matching Folder→Doc entry can be cleared after the loop.
				if (ad.targetType == 4 && ad.sourceType == 3)
				{
					subAssocAssocsV.addElement(target);
				}
				// A Doc→Doc RPLC or XFRM_RPLC association lets IHEVersion carry the replaced
				// document's folder membership over to the replacing document, using the request's
				// object list.
				if (ad.sourceType == 2 && ad.targetType == 2
						&& ("urn:ihe:iti:2007:AssociationType:RPLC".equals(assocType)
								|| "urn:ihe:iti:2007:AssociationType:XFRM_RPLC".equals(assocType)))
				{
					new IHEVersion().handlFolderToReplacedDoc(target, source, ident, objs);
				}
			}
		}
		// Coverage check. For example, Folder→Doc association A1 and SubmissionSet→A1 association
		// A2 put A1 into both vectors, so A1 is removed and nothing is left. Without A2 the method
		// throws and lists [A1].
		Iterator<String> iterator1 = subAssocAssocsV.iterator();
		while (iterator1.hasNext())
		{
			String associd = iterator1.next();
			folderDocAssocsV.removeElement(associd);
		}
		if (folderDocAssocsV.size() > 0)
		{
			throw new XDSException("Found Folder/Doc Assoc without Sub/DocFolderAssoc Assoc! ("
					+ folderDocAssocsV + ")", "XDSRegistryMetadataError");
		}
	}

	/**
	 * Checks an association type against the request action. A null type, or one without the
	 * "urn:" prefix, is rejected. Known types are compared case-insensitively and the action
	 * case-sensitively, and each known type returns as soon as its action test passes. A urn: type
	 * not listed here passes unchecked.
	 */
	private void _checkAssocType(String associationType, String reqaction) throws Exception
	{
		if (associationType == null)
		{
			throw new XDSException("Missing AssocType !", "XDSRegistryMetadataError");
		}
		if (!associationType.startsWith("urn:"))
		{
			throw new XDSException("Unknown AssocType (" + associationType + ") !",
					"XDSRegistryMetadataError");
		}
		// XFRM_RPLC, XFRM, RPLC, APND, signs and HasMember share one rule: they are allowed for
		// RegisterDocumentSet-b, RegisterOnDemandDocumentEntry and UpdateDocumentSet only.
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2007:AssociationType:XFRM_RPLC"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2007:AssociationType:XFRM"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2007:AssociationType:RPLC"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2007:AssociationType:APND"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2007:AssociationType:signs"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		// NonVersioningUpdate, UpdateAvailabilityStatus and SubmitAssociation are allowed only in
		// UpdateDocumentSet, and IsSnapshotOf only in RegisterDocumentSet-b and UpdateDocumentSet.
		if (associationType.equalsIgnoreCase("urn:elga-bes:AssociationType:NonVersioningUpdate"))
		{
			if (!"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus"))
		{
			if (!"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2010:AssociationType:IsSnapshotOf"))
		{
			if (!"urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqaction)
					&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
		if (associationType.equalsIgnoreCase("urn:ihe:iti:2010:AssociationType:SubmitAssociation"))
		{
			if (!"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqaction))
			{
				throw new XDSException("Not allowed associationType:" + associationType + " for action:"
						+ reqaction, "XDSRegistryMetadataError");
			}
			return;
		}
	}

	/**
	 * Resolves one association end from the database. A single parameterised UNION ALL over
	 * Association, ExtrinsicObject and RegistryPackage binds the same id three times, and exactly
	 * one row must come back. The stored objectType sets the kind; for documents and packages the
	 * patient id is also checked against patidsO, which may be a single String or a Vector of
	 * linked ids. The result is written to the source slot if it is empty, otherwise to the target
	 * slot; when both are set, nothing is written.
	 */
	public void findObjectInDBAndCheck(AssocData ad, String id, Object patidsO, IdentC ident,
			boolean checkObjectStatus) throws Exception
	{
		String whereclause = " WHERE ID = ? ";
		String sql = " SELECT id, objectType, status FROM Association " + whereclause + " UNION ALL"
				+ " SELECT id, objectType, status FROM ExtrinsicObject " + whereclause + " UNION ALL"
				+ " SELECT id, objectType, status FROM RegistryPackage " + whereclause;

		Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(
				ident, sql, "ALL", new String[]
				{ "id", "objectType", "status" }, new String[]
				{ id, id, id });
		if (v == null || v.size() == 0)
		{
			throw new XDSException("AssociationError: Can't find Object in DB (" + id + ")",
					"XDSRegistryMetadataError");
		}
		else if (v.size() != 1)
		{
			throw new XDSException("AssociationError: More than one Object with (" + v + ") found!",
					"XDSRegistryMetadataError");
		}
		HashMap res = (HashMap) v.elementAt(0);
		String oid = (String) res.get("id");
		String otype = (String) res.get("objectType");
		String ostatus = (String) res.get("status");
		// A Deprecated stored object may not be linked by new associations unless the caller
		// switched this check off; the error code is XDSRegistryDeprecatedDocumentError.
		if (checkObjectStatus)
		{
			if (ostatus != null && "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated".equals(ostatus))
			{
				throw new XDSException("AssociationError: ObjectStatus is already Deprecated !  (dbinfo:"
						+ v + ") !", "XDSRegistryDeprecatedDocumentError");
			}
		}

		int stat = -1;
		// Both document objectTypes map to kind 2, and the document's patient-id identifier must
		// use the document scheme. An objectType matched by none of the branches leaves the kind
		// at -1.
		if (otype.equals("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1")
				|| otype.equals("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248"))
		{
			stat = 2;
			String patIDScheme = _checkPatIDAndGetScheme(id, patidsO, ident);
			if (!"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427".equals(patIDScheme))
			{
				throw new Exception("Scheme (" + patIDScheme + ") should be a doc pat");
			}
		}
		else if (otype.equals("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association"))
		{
			stat = 4;
		}
		else if (otype.equals("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage"))
		{
			// A stored RegistryPackage is classed by the scheme of its patient-id identifier: the
			// scheme used for SubmissionSet.PatientID gives 3 and the one used for
			// Folder.PatientID gives 1. Any other scheme throws.
			String patIDScheme = _checkPatIDAndGetScheme(id, patidsO, ident);
			if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equals(patIDScheme))
			{
				stat = 3;
			}
			else if ("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a".equals(patIDScheme))
			{
				stat = 1;
			}
			else
			{
				throw new Exception("Scheme (" + patIDScheme + ") should be a sub or folder pat.");
			}
		}
		if (ad.source == null)
		{
			ad.sourceObjectType = otype;
			ad.source = oid;
			ad.sourceType = stat;
			ad.sStatus = ostatus;
		}
		else if (ad.target == null)
		{
			ad.targetObjectType = otype;
			ad.target = oid;
			ad.targetType = stat;
			ad.tStatus = ostatus;
		}
	}

	/**
	 * The rules form an else-if chain, and the first rule that matches throws. A Submission may
	 * point to Assoc, Folder, Doc or Submission. Folder→ must hit a Doc, →Folder must come from a
	 * Submission, Doc→ must hit a Doc, →Doc may not come from an Assoc, and →Assoc must come from
	 * a Submission. Example: source 2, target 1 fails the Folder-target rule first, so that
	 * message is reported rather than the Doc-source one.
	 */
	private void _checkAssocContent(int sourceType, int targetType) throws Exception
	{
		// Association from Sub->

		if (sourceType == 3 && targetType != 4
				&& targetType != 1 && targetType != 2
				&& targetType != 3)
		{
			throw new Exception("Association Error 1.");
		}
		else if (sourceType == 1 && targetType != 2)
		{
			throw new Exception(
					"Association Error: if source=Folder than the target must be a Doc!");
		}
		else if (targetType == 1 && sourceType != 3)
		{
			throw new Exception(
					"Association Error: if target=Folder than the source must be a Submission!");
		}
		else if (sourceType == 2 && targetType != 2)
		{
			throw new Exception(
					"Association Error: if source=Doc than the target must be a Doc!");
		}
		else if (targetType == 2 && sourceType == 4)
		{
			throw new Exception(
					"Association Error: if target=Doc than the source can not be an Assoc!");
		}
		else if (targetType == 4 && sourceType != 3)
		{
			throw new Exception(
					"Association Error: if target=Assoc than the source must be a Submission!");
		}
	}

	/**
	 * Looks up both ends in this message's objects, in this order: ExtrinsicObjects (kind 2),
	 * SubmissionSets (3), Folders (1), Associations (4). It returns early once both ends are
	 * found. An end not found stays null and is later resolved from the database by _handlAssocs.
	 */
	private AssocData _createAssocData(String sourceID, String targetID, Vector<RegistryPackage> subV,
			Vector<RegistryPackage> foldV, Vector<ExtrinsicObject> extV, Vector<Association> assocV)
	{
		AssocData ad = new AssocData();

		Iterator<ExtrinsicObject> iterator = extV.iterator();
		while (iterator.hasNext())
		{
			ExtrinsicObject obj = iterator.next();
			if (obj.getId().equals(sourceID))
			{
				ad.source = obj;
				ad.sourceType = 2;
			}
			if (obj.getId().equals(targetID))
			{
				ad.target = obj;
				ad.targetType = 2;
			}
		}
		if (ad.source != null && ad.target != null)
		{
			return ad;
		}

		Iterator<RegistryPackage> iterator1 = subV.iterator();
		while (iterator1.hasNext())
		{
			RegistryPackage obj = iterator1.next();
			if (obj.getId().equals(sourceID))
			{
				ad.source = obj;
				ad.sourceType = 3;
			}
			if (obj.getId().equals(targetID))
			{
				ad.target = obj;
				ad.targetType = 3;
			}
		}
		if (ad.source != null && ad.target != null)
		{
			return ad;
		}

		Iterator<RegistryPackage> iterator2 = foldV.iterator();
		while (iterator2.hasNext())
		{
			RegistryPackage obj = iterator2.next();
			if (obj.getId().equals(sourceID))
			{
				ad.source = obj;
				ad.sourceType = 1;
				break;
			}
			if (obj.getId().equals(targetID))
			{
				ad.target = obj;
				ad.targetType = 1;
				break;
			}
		}
		if (ad.source != null && ad.target != null)
		{
			return ad;
		}

		Iterator<Association> iterator3 = assocV.iterator();
		while (iterator3.hasNext())
		{
			Association obj = iterator3.next();
			if (obj.getId().equals(sourceID))
			{
				ad.source = obj;
				ad.sourceType = 4;
			}
			if (obj.getId().equals(targetID))
			{
				ad.target = obj;
				ad.targetType = 4;
			}
		}
		if (ad.source != null && ad.target != null)
		{
			return ad;
		}
		return ad;
	}

	/**
	 * Sets the folder's lastUpdateTime slot in the database to the current UTC time as
	 * yyyyMMddHHmmss, the same format _addAvailabilityAttributeAndLIDcheck writes into submitted
	 * folders. Null, empty and non-"urn:uuid:" ids are skipped silently. The connection belongs to
	 * ident and is not closed here; only the statement is, in the finally block.
	 */
	public void updateFolderLastUpdateTime(String folderuid, IdentC ident) throws Exception
	{
		if (folderuid == null || folderuid.length() == 0)
		{
			return;
		}
		if (!folderuid.startsWith("urn:uuid:"))
		{
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		String datetime = sdf.format(Calendar.getInstance().getTime());
		String sql = "update slot set value = ? where parent = ? and name_ = 'lastUpdateTime'";
		try
		{
			Connection conn = ident.getRegistryModifyDBConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
			int cnt;
			try
			{
				stmt.setString(1, datetime);
				stmt.setString(2, folderuid);
				sysLog.debug("stmt = " + sql);

				stmt.execute();
				cnt = stmt.getUpdateCount();
			}
			finally
			{
				stmt.close();
			}

			// An update count of 0 means the folder has no lastUpdateTime slot row, and the cache
			// is then left alone.
			if (cnt > 0)
			{
				// Update Cache
				CacheHanlder ch = new CacheHanlder(conn, ident);
				RegistryPackage fold = ch.fetchRegistryPackage(folderuid);
				if (fold != null)
				{
					// The cached package is removed, updated and stored again, so the cache holds
					// one entry with the new slot value; a folder not cached needs no update.
					ch.deleteRegistryPackageFromStore(folderuid);
					ch.updateRegistryPackageSlots(fold, "lastUpdateTime", datetime);
					ch.storeRegistryPackage(fold);
				}
				else
				{
					sysLog.debug("Folder with id:" + folderuid
							+ " not found in cache -> update not necessary !");
				}
				// End of Cache
			}
		}
		catch (Exception e)
		{
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * Overwrites every slot row with the given parent and name on the caller's connection. The
	 * parent must start with "urn:uuid:", and name and value must be non-empty. The method does
	 * not commit or close the connection; it only closes its statement, and errors are logged and
	 * rethrown.
	 */
	public void updateSlotValue(String parentID, String slotName, String slotValue, Connection conn)
			throws Exception
	{
		if (parentID == null || parentID.length() == 0 || !parentID.startsWith("urn:uuid:"))
		{
			throw new Exception("Update SlotValue Error: parentid is Null. (" + slotName + ")");
		}
		if (slotName == null || slotName.length() == 0)
		{
			throw new Exception("Update SlotValue Error: slotName is Null. (parentID:" + parentID + ")");
		}
		if (slotValue == null || slotValue.length() == 0)
		{
			throw new Exception("Update SlotValue Error: slotValue is Null. (" + slotName + ")");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		sdf.format(Calendar.getInstance().getTime());
		String sql = "update slot set value = ? where parent = ? and name_ = ?";
		try
		{
			PreparedStatement stmt = conn.prepareStatement(sql);
			try
			{
				stmt.setString(1, slotValue);
				stmt.setString(2, parentID);
				stmt.setString(3, slotName);
				stmt.execute();
				sysLog.debug("stmt = " + sql);
			}
			finally
			{
				stmt.close();
			}
			return;
		}
		catch (Exception e)
		{
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * Fetches the patient-id ExternalIdentifier of a stored object across the three patient-id
	 * schemes; exactly one row is required. A null patidsO skips the patient match. A String must
	 * equal the stored value exactly, and anything else is cast to Vector and must contain it. The
	 * scheme is returned so that findObjectInDBAndCheck can tell documents, submission sets and
	 * folders apart.
	 */
	private String _checkPatIDAndGetScheme(String id, Object patidsO, IdentC ident) throws Exception
	{
		String sql = "select value, identificationScheme from ExternalIdentifier where registryObject = ? and (identificationScheme = ? or identificationScheme = ? or identificationScheme = ? )";
		Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(
				ident, sql, "ExternalIdentifier", new String[]
				{ "value", "identificationScheme" }, new String[]
				{ id, "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427",
						"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446",
						"urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a" });
		if (v == null || v.size() != 1)
		{
			throw new XDSException("Can't find ExternalIdentifier with registryObject = " + id + "",
					"XDSRegistryMetadataError");
		}

		HashMap res = (HashMap) v.elementAt(0);
		String fpatid = (String) res.get("value");
		String identificationScheme = (String) res.get("identificationScheme");
		if (patidsO != null)
		{
			if (patidsO instanceof String)
			{
				if (!patidsO.equals(fpatid))
				{
					throw new XDSException("Document linked to Other with different PatientID ("
							+ patidsO + "/" + fpatid + ")", "XDSPatientIdDoesNotMatch");
				}
			}
			else
			{
				if (!((Vector) patidsO).contains(fpatid))
				{
					throw new XDSException("Document linked to Other with different PatientID ("
							+ patidsO + "/" + fpatid + ")", "XDSPatientIdDoesNotMatch");
				}
			}
		}
		return identificationScheme;
	}

	/**
	 * Each submission set uniqueId in the message is looked up under the submission set uniqueId
	 * scheme, and any stored match throws XDSDuplicateUniqueIdInRegistry. The emptiness check runs
	 * after the loop, so a message without such an identifier runs no queries and then fails with
	 * XDSMetadataError.
	 */
	protected void checkIfSubUniqueIDExists(Object message, IdentC ident) throws Exception
	{
		if (!(message instanceof SubmitObjectsRequest))
		{
			return;
		}
		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);
		Vector data = xdsutil.getSubUID(al);
		for (int i = 0; i < data.size(); i++)
		{
			String subuid = (String) data.elementAt(i);
			String sql = "select ExternalIdentifier.value from ExternalIdentifier where "
					+ "ExternalIdentifier.identificationScheme = ? and " + "ExternalIdentifier.value = ? ";
			Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(ident,
					sql, "ExternalIdentifier", new String[]
					{ "value" }, new String[]
					{ "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8", subuid });
			if (v != null && v.size() > 0)
			{
				throw new XDSException("Duplicate XDSSubmissionSet.uniqueId found !(" + subuid + ")",
						"XDSDuplicateUniqueIdInRegistry");
			}
		}
		if (data == null || data.size() == 0)
		{
			throw new XDSException("Can't find  ExternalIdentifier for XDSSubmissionSet.uniqueId !",
					"XDSMetadataError");
		}
	}

	/**
	 * Compares every document entry with every entry, itself included, and counts the ones with
	 * the same uniqueId but a different hash (compared case-insensitively) or repositoryUID
	 * (case-sensitively). The self-comparison never counts. Example: two entries with uniqueId X,
	 * hash h and repository R are treated as one document and accepted; if the second had hash h2,
	 * foundcnt becomes 1 and the method throws.
	 */
	protected void checkDoubleDocs(Object message, IdentC ident) throws Exception
	{
		if (!(message instanceof SubmitObjectsRequest))
		{
			return;
		}
		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);
		Vector data = xdsutil.getUniqueIDandHashURIandRepuidCreationT(al);
		// handle "same uniqueId attribute" in same submission case
		for (int i = 0; i < data.size(); i++)
		{
			String tmps[] = (String[]) data.elementAt(i);
			String uniqueID = tmps[0]; // 0
			String hash = tmps[1]; // 1
			String uri = tmps[2]; // 2
			String repositoryUID = tmps[3]; // 3

			int foundcnt = 0;
			for (int ii = 0; ii < data.size(); ii++)
			{
				String tmps2[] = (String[]) data.elementAt(ii);
				String uniqueID2 = tmps2[0]; // 0
				String hash2 = tmps2[1]; // 1
				String uri2 = tmps2[2]; // 2
				String repositoryUID2 = tmps2[3]; // 3
				if (uniqueID2.equals(uniqueID))
				{
					if (hash2.equalsIgnoreCase(hash) && repositoryUID2.equals(repositoryUID))
					{
						sysLog.debug("Same doc (docuniqueid, hash) found in same submission !");
					}
					else
					{
						foundcnt++;
					}
				}
			}
			if (foundcnt > 0)
			{
				throw new XDSException("XDSDocumentEntry.uniqueId (" + uniqueID
						+ ") found more than once.", "XDSRegistryDuplicateUniqueIdInMessage");
			}
		}
	}

	/**
	 * Reads the allowSubmitDublicateDocUniqueID setting for this caller, default "true", compared
	 * case-insensitively. userarg must be an IdentC.
	 */
	protected boolean _allowSubmitDublicateDocUniqueID(Object userarg) throws IOException
	{
		IdentC ident = (IdentC) userarg;
		String stat = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.allowSubmitDublicateDocUniqueID, "true");
		return "true".equalsIgnoreCase(stat);
	}

	/**
	 * Maps a document uniqueId to the stored registry object id through the ExternalIdentifier
	 * scheme used for document uniqueIds. It returns the first row's registryObject, or null when
	 * there are no rows.
	 */
	private String _selectRegistryObjectId(String uniqueID, IdentC ident) throws Exception
	{
		String sql = "select registryObject from ExternalIdentifier where  " + "identificationScheme = ? and "
				+ " value = ? ";
		Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(ident,
				sql, "ExternalIdentifier", new String[]
				{ "registryObject" }, new String[]
				{ "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", uniqueID });
		String registryObjectId = null;
		sysLog.debug("_selectRegistryObjectId:" + v);
		if (v != null && v.size() > 0)
		{
			HashMap res = (HashMap) v.elementAt(0);
			registryObjectId = (String) res.get("registryObject");
			sysLog.debug("_selectRegistryObjectId registryObjectId:" + registryObjectId);
		}
		return registryObjectId;
	}

	/**
	 * Checks each document entry of the message against the stored entry with the same uniqueId.
	 * An on-demand request may not carry size, hash or creationTime, and a hash needs a
	 * repositoryUID of at least 2 characters. An equal hash is accepted unless the setting forbids
	 * it outside UpdateDocumentSet. A missing new hash requires an RPLC for that uniqueId and
	 * deprecates the stored entry. A stored hash that is empty or the delayed marker is accepted.
	 * Any other difference throws XDSNonIdenticalHash. It returns whether a replacement-only case
	 * was seen.
	 */
	protected boolean handleDocIDs(Object message, IdentC ident, String requestAction) throws Exception
	{
		boolean isOnlyRplc = false;
		if (!(message instanceof SubmitObjectsRequest))
		{
			return isOnlyRplc;
		}
		boolean allowSubmitDublicateDocUniqueID = _allowSubmitDublicateDocUniqueID(ident);
		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);
		Vector data = xdsutil.getUniqueIDandHashURIandRepuidCreationT(al);
		for (int i = 0; i < data.size(); i++)
		{
			String tmps[] = (String[]) data.elementAt(i);
			String uniqueID = tmps[0]; // 0
			String hash = tmps[1]; // 1
			String uri = tmps[2]; // 2
			String repositoryUID = tmps[3]; // 3
			String size = tmps[4]; // 4
			String creationTime = tmps[5]; // 5

			if ("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(requestAction))
			{
				if (size != null && size.length() > 0)
				{
					throw new XDSException(
							"RegisterOnDemandDocumentEntry Error:Found Slot attribute 'size'  for :"
									+ uniqueID, "XDSRegistryMetadataError");
				}
				if (hash != null && hash.length() > 0)
				{
					throw new XDSException(
							"RegisterOnDemandDocumentEntry Error:Found Slot attribute 'hash'  for :"
									+ uniqueID, "XDSRegistryMetadataError");
				}
				if (creationTime != null && creationTime.length() > 0)
				{
					throw new XDSException(
							"RegisterOnDemandDocumentEntry Error:Found Slot attribute 'creationTime'  for :"
									+ uniqueID, "XDSRegistryMetadataError");
				}
			}
			if (hash != null && hash.length() > 0
					&& (repositoryUID == null || repositoryUID.length() < 2))
			{
				throw new XDSException("Missing Slot repositoryUID for :" + uniqueID,
						"XDSRegistryMetadataError");
			}

			String registryObjectId = _selectRegistryObjectId(uniqueID, ident);
			// An id of length 0 or 1 is treated like no stored entry, so the uniqueId counts as
			// new.
			if (registryObjectId == null || registryObjectId.length() <= 1)
			{
				continue;
			}

			String sql = "select value from slot where parent = ? and name_ = 'hash'";

			Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(ident,
					sql, "Slot", new String[]
					{ "value" }, new String[]
					{ registryObjectId });
			sysLog.debug("DB Values:" + v);
			// A stored entry with no hash slot row is accepted without any comparison.
			if (v == null || v.size() <= 0)
			{
				continue;
			}

			HashMap res = (HashMap) v.elementAt(0);
			String dbhash = (String) res.get("value");
			if (dbhash != null && dbhash.equalsIgnoreCase(hash))
			{
				if (!allowSubmitDublicateDocUniqueID
						&& !"urn:ihe:iti:2010:UpdateDocumentSet".equals(requestAction))
				{
					throw new XDSException("{XDSNonIdenticalHash} Error: XDSDocumentEntry.uniqueId (" + uniqueID
							+ ")  already stored (xds.xml allowSubmitDublicateDocUniqueID=false)!",
							"XDSRegistryMetadataError");
				}
				continue;
			}
			sysLog.debug("dbhash:" + dbhash + " hash:" + hash);
			if (hash == null || hash.length() == 0)
			{
				// isRPLCforID's non-null result is passed as the registry object id to deprecate.
				// null means the message has no replacement for this uniqueId, and the hashless
				// resubmission is then rejected.
				String stat = xdsutil.isRPLCforID(al, uniqueID);
				if (stat == null)
				{
					throw new XDSException("{XDSNonIdenticalHash} 1) Document (" + uniqueID
							+ ") with Hash (" + hash + "/" + dbhash + ") already stored !",
							"XDSNonIdenticalHash");
				}
				else
				{
					updateDeprecateObjects(stat, ident);
					isOnlyRplc = true;
					continue;
				}
			}
			else if (dbhash == null || dbhash.length() == 0)
			{
				sysLog.debug("OnDemand Doc !");
				continue;
			}
			// SHA-1 of empty content marks a delayed document
			else if ("da39a3ee5e6b4b0d3255bfef95601890afd80709".equalsIgnoreCase(dbhash))
			{
				sysLog.debug("Delayed Doc !");
				continue;
			}
			sysLog.debug("Document (" + uniqueID + ") with Hash (" + hash + "/" + dbhash
					+ ") already stored !");
			throw new XDSException("{XDSNonIdenticalHash} Document (" + uniqueID + ") with Hash (" + hash
					+ "/" + dbhash + ") already stored !", "XDSNonIdenticalHash");
		}
		// The deprecation above has already run when this check fails. For example, two document
		// entries, one of them a hashless replacement, deprecate the stored entry and then throw
		// here.
		if (isOnlyRplc && data.size() > 1)
		{
			throw new XDSException("DocumentUID/Hash Internal Error, more than one ExtrinsicObject found!",
					"XDSRegistryMetadataError");
		}
		return isOnlyRplc;
	}

	/**
	 * Uses the submission's patient id from XdsUtil.checkPatientID. When it is null, the method
	 * returns and _handlAssocs is not run at all. With the checkPatientID setting "true", the
	 * patient must be found in the local HL7v3 table or accepted by XDSPATtool; any exception from
	 * either becomes XDSUnknownPatientId. The linked patient ids from FindPatients then become the
	 * allowed ids for database-resolved association ends.
	 */
	protected void handlePatientIdAndAssocs(Object message, IdentC ident, String reqaction)
			throws Exception
	{
		if (!(message instanceof SubmitObjectsRequest))
		{
			return;
		}
		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);
		String patID = xdsutil.checkPatientID(al);
		if (patID == null)
		{
			return;
		}
		String inuse = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.checkPatientID,
				"false");
		if ("true".equalsIgnoreCase(inuse))
		{
			try
			{
				if (!_checkIfPatientExists(patID, ident))
				{
					XDSPATtool.checkXDSPatient(patID);
				}
			}
			catch (Exception e)
			{
				sysLog.error(e);
				throw new XDSException(" Patient (" + patID + ") not registered ! ",
						"XDSUnknownPatientId");
			}
		}
		Vector patidsV = new FindPatients(ident).getLinkedPatientIDs(patID, true);
		_handlAssocs(message, patidsV, patID, ident, reqaction);
	}

	/**
	 * The patient counts as known when the HL7v3 select returns a non-empty value for the id.
	 */
	private boolean _checkIfPatientExists(String xadPid, IdentC ident) throws Exception
	{
		SQLHL7V3Handl sqlhandl = new SQLHL7V3Handl(ident);
		String value = sqlhandl.select(xadPid);
		if (value == null || value.length() == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * The update-metadata check runs first. Each ExtrinsicObject loses its version info, passes
	 * the IHEVersion version check and gets Approved status when its status is null or Submitted.
	 * Other statuses are kept. Registry packages get the same status default. Folders pass the
	 * folder version check and have their lastUpdateTime slot replaced, and every other package
	 * has its LID cleared.
	 */
	private void _addAvailabilityAttributeAndLIDcheck(String reqAction, Object message, IdentC ident)
			throws Exception
	{

		if (!(message instanceof SubmitObjectsRequest))
		{
			return;
		}

		new UpdateMetadataUtil().isUpdateMetadataRequest(reqAction, message, ident);

		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		IHEVersion ihe = new IHEVersion();

		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);

		Vector exObjV = xdsutil.getExtrinsicObject(al);
		int cnt = exObjV.size();
		for (int i = 0; i < cnt; i++)
		{
			ExtrinsicObject exObj = (ExtrinsicObject) exObjV.elementAt(i);
			exObj.setVersionInfo(null);
			ihe.checkExtrinsicObjectVersion(exObj, al, objs, ident);

			String st = exObj.getStatus();
			sysLog.debug("ID:" + exObj.getId() + " LID:" + exObj.getLid() + " status:"
					+ exObj.getStatus() + " objectType:" + exObj.getObjectType());
			if (st == null || "urn:oasis:names:tc:ebxml-regrep:StatusType:Submitted".equals(st))
			{
				exObj.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
			}
		}
		exObjV = xdsutil.getRegistryPackage(al);
		cnt = exObjV.size();
		for (int i = 0; i < cnt; i++)
		{
			RegistryPackage exObj = (RegistryPackage) exObjV.elementAt(i);
			exObj.setVersionInfo(null);
			String st = exObj.getStatus();
			if (st == null || "urn:oasis:names:tc:ebxml-regrep:StatusType:Submitted".equals(st))
			{
				exObj.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
			}
			if (xdsutil.isFolder(exObj))
			{
				// When checkFolderVersion reports that the folder is a new version of a stored
				// one, its uniqueId is expected to exist already; otherwise the uniqueId must not
				// be stored yet.
				boolean isFolderVersion = ihe.checkFolderVersion(exObj, al, objs, ident);
				if (!isFolderVersion)
				{
					ihe.checkFolderUniqueIDExists(exObj, ident);
				}

				BindingUtility bu = BindingUtility.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String datetime = sdf.format(Calendar.getInstance().getTime());

				// Get Slotlist
				List slotlist = exObj.getSlot();

				// Search for 'lastUpdateTime'
				for (int lw = 0; slotlist != null && lw < slotlist.size(); lw++)
				{
					Slot sl = (Slot) slotlist.get(lw);
					String name = sl.getName();
					if ("lastUpdateTime".equalsIgnoreCase(name))
					{
						slotlist.remove(sl);
						break;
					}
				}
				// The new slot carries exactly one value, the current UTC time as yyyyMMddHHmmss,
				// so the stored folder shows when this submission touched it.
				Slot slot = bu.rimFac.createSlot();
				slot.setName("lastUpdateTime");
				ValueList valueList = bu.rimFac.createValueList();
				slot.setValueList(valueList);
				Value item = bu.rimFac.createValue();
				item.setValue(datetime);
				valueList.getValue().add(item);
				slotlist.add(slot);
			}
			else
			{
				// Sets Lid=null for SubmissionSets
				exObj.setLid(null);
			}
		}
	}

	/**
	 * Wraps the single id in a list and lets IHEVersion deprecate the entry and its dependent
	 * objects, using a select and a modify connection taken from ident; the first argument is
	 * passed as null. The connections are not closed here, and failures are logged and rethrown.
	 */
	private void updateDeprecateObjects(String registryObjectsId, IdentC ident) throws Exception
	{
		Connection connSelect = null;
		Connection connModify = null;
		try
		{
			connSelect = ident.getRegistrySelectDBConnection();
			connModify = ident.getRegistryModifyDBConnection();
			ArrayList<String> registryObjectsIds = new ArrayList<String>();
			registryObjectsIds.add(registryObjectsId);
			new IHEVersion().setExtrinsicObjectDeprecatedAndChilds(null, connSelect, connModify,
					registryObjectsIds);
		}
		catch (Exception e)
		{
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * True for any non-null, non-empty string; whitespace-only text counts as present.
	 */
	private boolean _checkString(String value)
	{
		if (value == null)
		{
			return false;
		}
		if (value.length() == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Runs the required-field checks over every document entry, submission set and folder in the
	 * message. A document is treated as on-demand when the action is RegisterOnDemandDocumentEntry
	 * or its own objectType is the on-demand type. Example: in RegisterDocumentSet-b, an entry
	 * with the on-demand objectType gets docOnDemand=true, so a creationTime slot on it is
	 * rejected.
	 */
	public void checkRequiredMetadataFields(Object message, String reqAction, IdentC ident)
			throws Exception
	{

		if (!(message instanceof SubmitObjectsRequest))
		{
			return;
		}

		boolean isOnDemand = "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction);

		SubmitObjectsRequest req = (SubmitObjectsRequest) message;
		RegistryObjectListType objs = req.getRegistryObjectList();
		List al = BindingUtility.getInstance().getRegistryObjectList(objs);
		Vector exObjV = xdsutil.getExtrinsicObject(al);
		int cnt = exObjV.size();
		for (int i = 0; i < cnt; i++)
		{
			ExtrinsicObject exObj = (ExtrinsicObject) exObjV.elementAt(i);
			String otype = exObj.getObjectType();
			boolean docOnDemand = isOnDemand;
			if ("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248".equals(otype))
			{
				docOnDemand = true;
			}
			_checkRequiredDocumentFields(exObj, docOnDemand);
		}

		Vector<RegistryPackage> subV = xdsutil.getSubmissionSet(al);
		cnt = subV.size();
		for (int i = 0; i < cnt; i++)
		{
			RegistryPackage rp = subV.elementAt(i);
			_checkRequiredSubmissionSetFields(rp);
		}

		Vector<RegistryPackage> folderV = xdsutil.getFolder(al);
		cnt = folderV.size();
		for (int i = 0; i < cnt; i++)
		{
			RegistryPackage rp = folderV.elementAt(i);
			_checkRequiredFolderFields(rp);
		}
	}

	/**
	 * A folder needs a codeList classification with nodeRepresentation and a codingScheme slot, a
	 * patient id under the folder patient-id scheme, and a uniqueId that OIDFactory accepts as an
	 * OID.
	 */
	private void _checkRequiredFolderFields(RegistryPackage rp) throws Exception
	{
		sysLog.debug("++start _checkRequiredFolderFields");
		if (!xdsutil.isFolder(rp))
		{
			throw new XDSException("It's not an Folder !", "XDSMetadataError");
		}
		Classification cl = xdsutil.getClassification(rp.getClassification(),
				"urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing Folder.codeList !", "XDSMetadataError");
		}
		_checkClassification(cl);

		String tmp = xdsutil.getPatientID(rp, "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a");
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing Folder.PatientID !", "XDSMetadataError");
		}
		String funiqueid = xdsutil.getFolderUniqueID(rp);
		if (!_checkString(funiqueid))
		{
			throw new XDSException("Missing Folder.uniqueId !", "XDSMetadataError");
		}
		if (!OIDFactory.getInstance().isValidOID(funiqueid))
		{
			throw new XDSException("Wrong format: Folder.uniqueId not an OID (" + funiqueid + ")!",
					"XDSMetadataError");
		}
		sysLog.debug("--end checkRequiredFolderFields");
	}

	/**
	 * Only the contentTypeCode and author classification schemes are allowed on a submission set.
	 * It also needs contentTypeCode with a codingScheme slot, a patient id, a sourceId identifier,
	 * a submissionTime slot and a uniqueId. The author classification is optional, but when it is
	 * present it needs at least one of authorPerson, authorTelecommunication or authorInstitution,
	 * looked up in that order.
	 */
	private void _checkRequiredSubmissionSetFields(RegistryPackage rp) throws Exception
	{

		sysLog.debug("++start checkRequiredSubmissionSetFields");

		if (!xdsutil.isSubmissionSet(rp))
		{
			throw new XDSException("It's not an SubmissionSet !", "XDSMetadataError");
		}

		Classification cl = null;
		String tmp = null;
		xdsutil.checkAllowedClassifications(rp.getClassification(), new String[] {
				"urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d" });

		cl = xdsutil.getClassification(rp.getClassification(), "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing SubmissionSet.contentTypeCode !",
					"XDSMetadataError");
		}
		_checkClassification(cl);

		tmp = xdsutil.getPatientID(rp, "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446");
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing SubmissionSet.PatientID !",
					"XDSMetadataError");
		}
		ExternalIdentifier ex = xdsutil.getExternalIdentifier(rp.getExternalIdentifier(),
				"urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832");
		if (ex == null || !_checkString(ex.getValue()))
		{
			throw new XDSException("Missing SubmissionSet.sourceId !",
					"XDSMetadataError");
		}
		tmp = xdsutil.getSlotValue(rp.getSlot(), "submissionTime");
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing SubmissionSet.submissionTime !",
					"XDSMetadataError");
		}
		tmp = xdsutil.getSubmissionSetUniqueID(rp);
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing SubmissionSet.uniqueId !",
					"XDSMetadataError");
		}
		cl = xdsutil.getClassification(rp.getClassification(), "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d");
		if (cl != null)
		{
			List slotList = cl.getSlot();
			Slot sl = xdsutil.getSlot(slotList, "authorPerson");
			if (sl == null)
			{
				sl = xdsutil.getSlot(slotList, "authorTelecommunication");
			}
			if (sl == null)
			{
				sl = xdsutil.getSlot(slotList, "authorInstitution");
			}
			if (sl == null)
			{
				throw new XDSException(
						"At least an authorPerson or authorTelecommunication or authorInstitution sub-attribute shall be present when the author attribute (Classification=urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d) is included",
						"XDSMetadataError");
			}
		}
		sysLog.debug("--end checkRequiredSubmissionSetFields");
	}

	/**
	 * classCode, confidentialityCode, formatCode, healthcareFacilityTypeCode and typeCode must
	 * each be present with a nodeRepresentation and a codingScheme slot. practiceSettingCode must
	 * be present with a nodeRepresentation. languageCode, mimeType, patient id, sourcePatientId
	 * and uniqueId must be non-empty. A missing patient id is reported with code
	 * XDSPatientIdDoesNotMatch. The author rule matches the submission set one under the document
	 * author scheme.
	 */
	private void _checkRequiredDocumentFields(ExtrinsicObject ex, boolean isOnDemand) throws Exception
	{
		sysLog.debug("++start _checkRequiredDocumentFields");
		Classification cl = xdsutil.getClassification(ex.getClassification(),
				"urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing XDSDocument.classCode !",
					"XDSMetadataError");
		}
		_checkClassification(cl);

		cl = xdsutil.getClassification(ex.getClassification(), "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing XDSDocument.confidentialityCode !",
					"XDSMetadataError");
		}
		_checkClassification(cl);

		String tmp = xdsutil.getSlotValue(ex.getSlot(), "creationTime");
		// creationTime must be present for a normal entry and absent for an on-demand one, so each
		// of the two cases throws on exactly one of these conditions.
		if (!_checkString(tmp) && !isOnDemand)
		{
			throw new XDSException("Missing XDSDocument.creationTime !",
					"XDSMetadataError");
		}
		if (_checkString(tmp) && isOnDemand)
		{
			throw new XDSException(
					"XDSDocument.creationTime not allowed in a OnDemandDocuemntEntry Transaction !",
					"XDSMetadataError");
		}

		cl = xdsutil.getClassification(ex.getClassification(), "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing XDSDocument.formatCode !",
					"XDSMetadataError");
		}
		_checkClassification(cl);

		cl = xdsutil.getClassification(ex.getClassification(), "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing XDSDocument.healthcareFacilityTypeCode !",
					"XDSMetadataError");
		}
		_checkClassification(cl);

		tmp = xdsutil.getSlotValue(ex.getSlot(), "languageCode");
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing XDSDocument.languageCode !",
					"XDSMetadataError");
		}
		tmp = ex.getMimeType();
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing XDSDocument.mimeType !",
					"XDSMetadataError");
		}
		tmp = xdsutil.getPatientID(ex);
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing XDSDocument.patientID !", "XDSPatientIdDoesNotMatch");
		}
		cl = xdsutil.getClassification(ex.getClassification(), "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing XDSDocument.practiceSettingCode !",
					"XDSMetadataError");
		}

		tmp = xdsutil.getSlotValue(ex.getSlot(), "sourcePatientId");
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing XDSDocument.sourcePatientId !",
					"XDSMetadataError");
		}
		cl = xdsutil.getClassification(ex.getClassification(), "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983");
		if (cl == null || !_checkString(cl.getNodeRepresentation()))
		{
			throw new XDSException("Missing XDSDocument.typeCode !",
					"XDSMetadataError");
		}
		_checkClassification(cl);

		tmp = xdsutil.getUniqueID(ex);
		if (!_checkString(tmp))
		{
			throw new XDSException("Missing XDSDocument.uniqueId !",
					"XDSMetadataError");
		}

		cl = xdsutil.getClassification(ex.getClassification(), "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d");
		if (cl != null)
		{
			List slotList = cl.getSlot();
			Slot sl = xdsutil.getSlot(slotList, "authorPerson");
			if (sl == null)
			{
				sl = xdsutil.getSlot(slotList, "authorTelecommunication");
			}
			if (sl == null)
			{
				sl = xdsutil.getSlot(slotList, "authorInstitution");
			}
			if (sl == null)
			{
				throw new XDSException(
						"At least an authorPerson or authorTelecommunication or authorInstitution sub-attribute shall be present when the author attribute (Classification=urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d) is included",
						"XDSMetadataError");
			}
		}
		sysLog.debug("--end _checkRequiredDocumentFields");
	}

	/**
	 * A classification is only complete with a non-empty codingScheme slot; the error names its
	 * scheme and id so that the faulty code in the submission can be found.
	 */
	private void _checkClassification(Classification cl) throws Exception
	{
		String tmp = xdsutil.getSlotValue(cl.getSlot(), "codingScheme");
		if (tmp == null || tmp.length() == 0)
		{
			throw new XDSException("Missing Slot 'codingScheme' inside Classification:"
					+ cl.getClassificationScheme() + " id:" + cl.getId(), "XDSMetadataError");
		}
		return;
	}
}
