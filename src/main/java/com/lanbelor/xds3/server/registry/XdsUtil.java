package com.lanbelor.xds3.server.registry;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.uuid.Utility;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.Classification;
import org.oasis.ebxml.registry.bindings.rim.ClassificationType;
import org.oasis.ebxml.registry.bindings.rim.ExternalIdentifier;
import org.oasis.ebxml.registry.bindings.rim.ExternalIdentifierType;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.LocalizedString;
import org.oasis.ebxml.registry.bindings.rim.Name;
import org.oasis.ebxml.registry.bindings.rim.ObjectFactory;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.oasis.ebxml.registry.bindings.rim.Slot;
import org.oasis.ebxml.registry.bindings.rim.SlotType1;
import org.oasis.ebxml.registry.bindings.rim.Value;
import org.oasis.ebxml.registry.bindings.rim.ValueList;
import org.oasis.ebxml.registry.bindings.rim.ValueListType;

/**
 * Reads and writes XDS metadata on ebXML RIM 3.0 objects by the IHE UUIDs: patient id and
 * uniqueId ExternalIdentifiers, classifications by scheme, and named slots. A list parameter is
 * either a registry object list or a getSlot(), getClassification() or getExternalIdentifier()
 * list of one object. A missing value gives null.
 */
public class XdsUtil
{
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	private static final String DOC_PATIENTID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	private static final String SUB_PATIENTID = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
	private static final String FOLDER_PATIENTID = "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
	private static final String DOC_UNIQUEID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	private static final String SUB_UNIQUEID = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	private static final String FOLDER_UNIQUEID = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";
	private static final String SUB_NODE = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	private static final String FOLDER_NODE = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";

	public XdsUtil()
	{
	}

	/** The items of the list that are of the type, in list order. */
	private static <T> Vector<T> _ofType(List l, Class<T> type)
	{
		Vector<T> v = new Vector<T>();
		for (int i = 0; l != null && i < l.size(); i++)
		{
			if (type.isInstance(l.get(i)))
			{
				v.addElement(type.cast(l.get(i)));
			}
		}
		return v;
	}

	public Vector<Association> getAssociation(List l) throws Exception
	{
		return _ofType(l, Association.class);
	}

	public Vector<ExtrinsicObject> getExtrinsicObject(List l) throws Exception
	{
		return _ofType(l, ExtrinsicObject.class);
	}

	/**
	 * Every RegistryPackage of the list, SubmissionSets and Folders alike.
	 */
	public Vector<RegistryPackage> getRegistryPackage(List l) throws Exception
	{
		return _ofType(l, RegistryPackage.class);
	}

	/**
	 * A package counts as SubmissionSet when isSubmissionSet says so or when a Classification of
	 * the list classifies it with the SubmissionSet node.
	 */
	public Vector<RegistryPackage> getSubmissionSet(List l) throws Exception
	{
		return _getPackages(l, SUB_NODE, true);
	}

	/**
	 * Same as getSubmissionSet, with the Folder node.
	 */
	public Vector<RegistryPackage> getFolder(List l) throws Exception
	{
		return _getPackages(l, FOLDER_NODE, false);
	}

	private Vector<RegistryPackage> _getPackages(List l, String node, boolean submissionSet) throws Exception
	{
		Vector<RegistryPackage> v = new Vector<RegistryPackage>();
		Vector<RegistryPackage> rpV = getRegistryPackage(l);
		for (int i = 0; i < rpV.size(); i++)
		{
			RegistryPackage rp = rpV.elementAt(i);
			boolean found = submissionSet ? isSubmissionSet(rp) : isFolder(rp);
			for (int ii = 0; !found && ii < l.size(); ii++)
			{
				Object o = l.get(ii);
				if (o instanceof ClassificationType)
				{
					ClassificationType cl = (ClassificationType) o;
					found = node.equals(cl.getClassificationNode()) && rp.getId() != null
							&& rp.getId().equals(cl.getClassifiedObject());
				}
			}
			if (found)
			{
				v.addElement(rp);
			}
		}
		return v;
	}

	/**
	 * True when the package carries the SubmissionSet classification node, or else a
	 * SubmissionSet uniqueId or patientId identifier.
	 */
	public boolean isSubmissionSet(RegistryPackage rp) throws Exception
	{
		return _isPackageOf(rp, SUB_NODE, SUB_UNIQUEID, SUB_PATIENTID);
	}

	/**
	 * True when the package carries the Folder classification node, or else a Folder uniqueId or
	 * patientId identifier.
	 */
	public boolean isFolder(RegistryPackage rp) throws Exception
	{
		return _isPackageOf(rp, FOLDER_NODE, FOLDER_UNIQUEID, FOLDER_PATIENTID);
	}

	private boolean _isPackageOf(RegistryPackage rp, String node, String uidScheme, String patScheme)
	{
		if (rp == null)
		{
			return false;
		}
		List l = rp.getClassification();
		for (int i = 0; l != null && i < l.size(); i++)
		{
			ClassificationType cl = (ClassificationType) l.get(i);
			if (node.equals(cl.getClassificationNode()))
			{
				return true;
			}
		}
		return _getExternalIdentifier(rp.getExternalIdentifier(), uidScheme) != null
				|| _getExternalIdentifier(rp.getExternalIdentifier(), patScheme) != null;
	}

	/**
	 * The uniqueId values of the SubmissionSets in the list; SubmissionSets without one are left
	 * out.
	 */
	public Vector getSubUID(List l) throws Exception
	{
		Vector<String> v = new Vector<String>();
		Vector<RegistryPackage> subV = getSubmissionSet(l);
		for (int i = 0; i < subV.size(); i++)
		{
			String uid = getSubmissionSetUniqueID(subV.elementAt(i));
			if (uid != null)
			{
				v.addElement(uid);
			}
		}
		return v;
	}

	/**
	 * One String[] per document: {uniqueId, hash, URI, repositoryUniqueId, size, creationTime}.
	 * A missing value is "" so the entries can be compared without null checks.
	 */
	public Vector getUniqueIDandHashURIandRepuidCreationT(List l) throws Exception
	{
		Vector<String[]> v = new Vector<String[]>();
		Vector<ExtrinsicObject> exV = getExtrinsicObject(l);
		for (int i = 0; i < exV.size(); i++)
		{
			ExtrinsicObject ex = exV.elementAt(i);
			List slots = ex.getSlot();
			v.addElement(new String[]
			{ _notNull(getUniqueID(ex)), _notNull(getSlotValue(slots, "hash")),
					_notNull(getSlotValue(slots, "URI")), _notNull(getSlotValue(slots, "repositoryUniqueId")),
					_notNull(getSlotValue(slots, "size")), _notNull(getSlotValue(slots, "creationTime")) });
		}
		return v;
	}

	private String _notNull(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * Finds the document of the list with this uniqueId and returns the target of an RPLC or
	 * XFRM_RPLC association of the list that has this document as source, i.e. the id of the
	 * replaced document. Null when there is none.
	 */
	public String isRPLCforID(List l, String uniqueId) throws Exception
	{
		Vector<ExtrinsicObject> exV = getExtrinsicObject(l);
		Vector<Association> assocV = getAssociation(l);
		for (int i = 0; i < exV.size(); i++)
		{
			ExtrinsicObject ex = exV.elementAt(i);
			if (uniqueId == null || !uniqueId.equals(getUniqueID(ex)))
			{
				continue;
			}
			for (int ii = 0; ii < assocV.size(); ii++)
			{
				Association ass = assocV.elementAt(ii);
				String type = ass.getAssociationType();
				if (type != null && type.endsWith("RPLC") && ex.getId() != null
						&& ex.getId().equals(ass.getSourceObject()))
				{
					sysLog.debug("isRPLCforID: " + uniqueId + " replaces " + ass.getTargetObject());
					return ass.getTargetObject();
				}
			}
		}
		return null;
	}

	/**
	 * All SubmissionSets, Folders and documents of a submission must carry the same patient id.
	 * Returns that id, or null when no object carries one.
	 */
	public String checkPatientID(List l) throws Exception
	{
		Vector<String> patV = new Vector<String>();
		Vector<RegistryPackage> subV = getSubmissionSet(l);
		for (int i = 0; i < subV.size(); i++)
		{
			patV.addElement(getPatientID(subV.elementAt(i), SUB_PATIENTID));
		}
		Vector<RegistryPackage> folderV = getFolder(l);
		for (int i = 0; i < folderV.size(); i++)
		{
			patV.addElement(getPatientID(folderV.elementAt(i), FOLDER_PATIENTID));
		}
		Vector<ExtrinsicObject> exV = getExtrinsicObject(l);
		for (int i = 0; i < exV.size(); i++)
		{
			patV.addElement(getPatientID(exV.elementAt(i)));
		}
		String patID = null;
		for (int i = 0; i < patV.size(); i++)
		{
			String tmp = patV.elementAt(i);
			if (tmp == null)
			{
				continue;
			}
			if (patID == null)
			{
				patID = tmp;
			}
			else if (!patID.equals(tmp))
			{
				throw new XDSException("Different PatientIDs in one Submission (" + patID + "/" + tmp + ")",
						"XDSPatientIdDoesNotMatch");
			}
		}
		return patID;
	}

	/**
	 * The first Classification of the list with this classificationScheme, or null.
	 */
	public Classification getClassification(List l, String scheme) throws Exception
	{
		for (int i = 0; l != null && i < l.size(); i++)
		{
			Object o = l.get(i);
			if (o instanceof Classification && scheme != null
					&& scheme.equals(((Classification) o).getClassificationScheme()))
			{
				return (Classification) o;
			}
		}
		return null;
	}

	/**
	 * Throws XDSMetadataError for a Classification whose classificationScheme is not one of the
	 * given schemes. Classifications by node (no scheme) are not checked.
	 */
	public void checkAllowedClassifications(List l, String[] schemes) throws Exception
	{
		for (int i = 0; l != null && i < l.size(); i++)
		{
			ClassificationType cl = (ClassificationType) l.get(i);
			String scheme = cl.getClassificationScheme();
			if (scheme == null || scheme.length() == 0)
			{
				continue;
			}
			boolean allowed = false;
			for (int ii = 0; ii < schemes.length; ii++)
			{
				if (scheme.equals(schemes[ii]))
				{
					allowed = true;
					break;
				}
			}
			if (!allowed)
			{
				throw new XDSException("Not allowed Classification (scheme:" + scheme + " id:" + cl.getId()
						+ ") found !", "XDSMetadataError");
			}
		}
	}

	/**
	 * The first ExternalIdentifier of the list with this identificationScheme, or null.
	 */
	public ExternalIdentifier getExternalIdentifier(List l, String scheme) throws Exception
	{
		return (ExternalIdentifier) _getExternalIdentifier(l, scheme);
	}

	private ExternalIdentifierType _getExternalIdentifier(List l, String scheme)
	{
		for (int i = 0; l != null && i < l.size(); i++)
		{
			ExternalIdentifierType ex = (ExternalIdentifierType) l.get(i);
			if (scheme != null && scheme.equals(ex.getIdentificationScheme()))
			{
				return ex;
			}
		}
		return null;
	}

	/**
	 * The first Slot of the list with this name, or null.
	 */
	public Slot getSlot(List l, String name) throws Exception
	{
		for (int i = 0; l != null && i < l.size(); i++)
		{
			SlotType1 sl = (SlotType1) l.get(i);
			if (name != null && name.equals(sl.getName()))
			{
				return (Slot) sl;
			}
		}
		return null;
	}

	/**
	 * The first value of the named slot, or null when the slot or its value is missing.
	 */
	public String getSlotValue(List l, String name) throws Exception
	{
		Slot sl = getSlot(l, name);
		if (sl == null || sl.getValueList() == null)
		{
			return null;
		}
		List values = sl.getValueList().getValue();
		if (values == null || values.size() == 0)
		{
			return null;
		}
		return ((Value) values.get(0)).getValue();
	}

	/**
	 * Patient id of a package by scheme. A null scheme takes the SubmissionSet or the Folder
	 * scheme, whichever the package carries.
	 */
	public String getPatientID(RegistryPackage rp, String scheme) throws Exception
	{
		ExternalIdentifierType ex = null;
		if (scheme == null)
		{
			ex = _getExternalIdentifier(rp.getExternalIdentifier(), SUB_PATIENTID);
			if (ex == null)
			{
				ex = _getExternalIdentifier(rp.getExternalIdentifier(), FOLDER_PATIENTID);
			}
		}
		else
		{
			ex = _getExternalIdentifier(rp.getExternalIdentifier(), scheme);
		}
		return ex == null ? null : ex.getValue();
	}

	public String getPatientID(ExtrinsicObject ex) throws Exception
	{
		return _getValue(ex, DOC_PATIENTID);
	}

	public String getUniqueID(ExtrinsicObject ex) throws Exception
	{
		return _getValue(ex, DOC_UNIQUEID);
	}

	public String getFolderUniqueID(RegistryPackage rp) throws Exception
	{
		return _getValue(rp, FOLDER_UNIQUEID);
	}

	public String getSubmissionSetUniqueID(RegistryPackage rp) throws Exception
	{
		return _getValue(rp, SUB_UNIQUEID);
	}

	private String _getValue(RegistryObjectType obj, String scheme)
	{
		ExternalIdentifierType ex = _getExternalIdentifier(obj.getExternalIdentifier(), scheme);
		return ex == null ? null : ex.getValue();
	}

	public void setPatientID(ExtrinsicObject ex, String patID) throws Exception
	{
		_setExternalIdentifier(ex, DOC_PATIENTID, "XDSDocumentEntry.patientId", patID);
	}

	/**
	 * Sets the SubmissionSet or Folder patient id, whichever the package carries.
	 */
	public void setPatientID(RegistryPackage rp, String patID) throws Exception
	{
		if (_getExternalIdentifier(rp.getExternalIdentifier(), SUB_PATIENTID) != null)
		{
			_setExternalIdentifier(rp, SUB_PATIENTID, "XDSSubmissionSet.patientId", patID);
		}
		else if (_getExternalIdentifier(rp.getExternalIdentifier(), FOLDER_PATIENTID) != null || isFolder(rp))
		{
			_setExternalIdentifier(rp, FOLDER_PATIENTID, "XDSFolder.patientId", patID);
		}
		else
		{
			_setExternalIdentifier(rp, SUB_PATIENTID, "XDSSubmissionSet.patientId", patID);
		}
	}

	public void setSubmissionSetUniqueID(RegistryPackage rp, String uniqueID) throws Exception
	{
		_setExternalIdentifier(rp, SUB_UNIQUEID, "XDSSubmissionSet.uniqueId", uniqueID);
	}

	/**
	 * Sets the value of the identifier with this scheme; when there is none, a new one with a new
	 * id is added.
	 */
	private void _setExternalIdentifier(RegistryObjectType obj, String scheme, String name, String value)
			throws Exception
	{
		ExternalIdentifierType ex = _getExternalIdentifier(obj.getExternalIdentifier(), scheme);
		if (ex == null)
		{
			ExternalIdentifier newex = _rimFac().createExternalIdentifier();
			newex.setId(Utility.getInstance().createId());
			newex.setRegistryObject(obj.getId());
			newex.setIdentificationScheme(scheme);
			newex.setName(_createName(name));
			obj.getExternalIdentifier().add(newex);
			ex = newex;
		}
		ex.setValue(value);
	}

	/**
	 * Replaces the values of the named slot with this one value, or adds the slot.
	 */
	public void setSlot(RegistryObjectType obj, String name, String value) throws Exception
	{
		List l = obj.getSlot();
		Slot sl = getSlot(l, name);
		if (sl == null)
		{
			l.add(createSlot(name, value));
			return;
		}
		ValueListType vl = sl.getValueList();
		if (vl == null)
		{
			vl = _rimFac().createValueList();
			sl.setValueList(vl);
		}
		vl.getValue().clear();
		Value item = _rimFac().createValue();
		item.setValue(value);
		vl.getValue().add(item);
	}

	/**
	 * Removes every slot with this name.
	 */
	public void removeSlot(RegistryPackage rp, String name) throws Exception
	{
		for (Iterator it = rp.getSlot().iterator(); it.hasNext();)
		{
			SlotType1 sl = (SlotType1) it.next();
			if (name != null && name.equals(sl.getName()))
			{
				it.remove();
			}
		}
	}

	/**
	 * Removes every Classification with this classificationScheme.
	 */
	public void removeClassification(RegistryPackage rp, String scheme) throws Exception
	{
		for (Iterator it = rp.getClassification().iterator(); it.hasNext();)
		{
			ClassificationType cl = (ClassificationType) it.next();
			if (scheme != null && scheme.equals(cl.getClassificationScheme()))
			{
				it.remove();
			}
		}
	}

	/**
	 * Sets code, codingScheme slot and display name of the Classification with this scheme. When
	 * there is none, a new one with a new id is added.
	 */
	public void setClassification(RegistryPackage rp, String scheme, String code, String codingScheme,
			String display) throws Exception
	{
		Classification cl = getClassification(rp.getClassification(), scheme);
		if (cl == null)
		{
			cl = _rimFac().createClassification();
			cl.setId(Utility.getInstance().createId());
			cl.setClassificationScheme(scheme);
			cl.setClassifiedObject(rp.getId());
			rp.getClassification().add(cl);
		}
		cl.setNodeRepresentation(code);
		setSlot(cl, "codingScheme", codingScheme);
		cl.setName(_createName(display));
	}

	/**
	 * A new Slot holding one value.
	 */
	public Slot createSlot(String name, String value) throws Exception
	{
		ObjectFactory fac = _rimFac();
		Slot slot = fac.createSlot();
		slot.setName(name);
		ValueList valueList = fac.createValueList();
		slot.setValueList(valueList);
		Value item = fac.createValue();
		item.setValue(value);
		valueList.getValue().add(item);
		return slot;
	}

	private Name _createName(String value) throws Exception
	{
		Name name = _rimFac().createName();
		LocalizedString ls = _rimFac().createLocalizedString();
		ls.setValue(value);
		name.getLocalizedString().add(ls);
		return name;
	}

	private ObjectFactory _rimFac() throws Exception
	{
		return BindingUtility.getInstance().rimFac;
	}
}
