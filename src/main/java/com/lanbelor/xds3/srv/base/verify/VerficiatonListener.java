package com.lanbelor.xds3.srv.base.verify;

import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * Value checks of ebXML registry metadata, called by JAXPValidator for every ExternalIdentifier,
 * Association, Classification and Slot. The concrete checks reject metadata the registry cannot
 * take; the abstract methods let the caller look at the values (e.g. for log indexes).
 */
public abstract class VerficiatonListener {
	private static final Pattern UUID = Pattern.compile("urn:uuid:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/** Association types the registry handles. */
	private static final HashSet<String> ASSOCIATION_TYPES = new HashSet<String>(Arrays.asList(
		"urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember",
		"urn:ihe:iti:2007:AssociationType:RPLC",
		"urn:ihe:iti:2007:AssociationType:XFRM",
		"urn:ihe:iti:2007:AssociationType:APND",
		"urn:ihe:iti:2007:AssociationType:XFRM_RPLC",
		"urn:ihe:iti:2007:AssociationType:signs",
		"urn:ihe:iti:2010:AssociationType:IsSnapshotOf",
		"urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus",
		"urn:ihe:iti:2010:AssociationType:SubmitAssociation",
		"urn:elga-bes:AssociationType:NonVersioningUpdate"));

	/** Slot names of the XDS metadata (DocumentEntry, SubmissionSet, Folder, Association, author, codes). */
	private static final HashSet<String> SLOT_NAMES = new HashSet<String>(Arrays.asList(
		"creationTime", "hash", "languageCode", "legalAuthenticator", "repositoryUniqueId",
		"serviceStartTime", "serviceStopTime", "size", "sourcePatientId", "sourcePatientInfo", "URI",
		"documentAvailability", "referenceIdList", "urn:ihe:iti:xds:2013:referenceIdList", "submissionTime", "intendedRecipient", "lastUpdateTime",
		"authorPerson", "authorInstitution", "authorRole", "authorSpecialty", "authorTelecommunication",
		"codingScheme", "SubmissionSetStatus", "PreviousVersion", "AssociationPropagation",
		"OriginalStatus", "NewStatus", "urn:elga-bes:elgaFlag", "urn:elga-bes:elgaHash"));

	/** Author classifications carry no code (nodeRepresentation is empty). */
	private static final HashSet<String> AUTHOR_SCHEMES = new HashSet<String>(Arrays.asList(
		"urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d",
		"urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d"));

	/** Response actions whose requests carry stored query parameters ($...) as slots. */
	private static final HashSet<String> QUERY_ACTIONS = new HashSet<String>(Arrays.asList(
		"urn:ihe:iti:2007:RegistryStoredQueryResponse",
		"urn:ihe:iti:2007:CrossGatewayQueryResponse",
		"urn:ihe:iti:2009:MultiPatientStoredQueryResponse",
		"http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeResponse"));

	/** Shared by all listeners of one caller: the UUIDs already found well-formed. */
	protected HashMap map;
	protected Object userarg;

	public VerficiatonListener(HashMap map, Object userarg) {
		this.map = map;
		this.userarg = userarg;
	}

	public abstract void checkExternalIdentifier(String identificationScheme, String value);

	public abstract boolean isExtendedSlotName(String name, Object userarg);

	public abstract void parserError(SAXParseException exception);

	public abstract void checkSlot(String name, Vector values);

	public abstract void checkClassification(String classScheme, String code, String display, String codingScheme);

	/**
	 * identificationScheme / classificationScheme (or classificationNode) must be a UUID URN.
	 * @param kind "ExternalIdentifier" or "Classification"
	 */
	public void checkUUID(String uuid, String kind) throws Exception {
		synchronized (map) {
			if (uuid != null && map.containsKey(uuid)) {
				return;
			}
		}
		if (uuid == null || !UUID.matcher(uuid).matches()) {
			throw new XDSException(kind + ": scheme '" + uuid + "' is not a UUID (urn:uuid:...)", "XDSRegistryMetadataError");
		}
		synchronized (map) {
			map.put(uuid, kind);
		}
	}

	public void checkAssociationTypes(String associationType) throws Exception {
		if (!ASSOCIATION_TYPES.contains(associationType)) {
			throw new XDSException("Unknown associationType '" + associationType + "'", "XDSRegistryMetadataError");
		}
	}

	/**
	 * A coded classification (with classificationScheme, other than author) needs a
	 * nodeRepresentation; then checkClassification is called.
	 */
	public void checkClassificationScheme(String scheme, String nodeRepresentation, String display, String codingScheme) throws Exception {
		if (scheme != null && scheme.length() > 0 && !AUTHOR_SCHEMES.contains(scheme)
			&& (nodeRepresentation == null || nodeRepresentation.length() == 0)) {
			throw new XDSException("Classification " + scheme + " without nodeRepresentation", "XDSRegistryMetadataError");
		}
		checkClassification(scheme, nodeRepresentation, display, codingScheme);
	}

	/**
	 * With checkNotAllowedSlots, a slot whose name is neither known nor an extended slot name is
	 * refused; then checkSlot is called.
	 * @param values the slot values, null when the slot has none
	 */
	public void checkSlotName(Element slot, String name, Vector values, String IHEResponseActionType, boolean checkNotAllowedSlots) throws Exception {
		if (checkNotAllowedSlots && !isKnownSlotName(name, IHEResponseActionType)) {
			Element owner = slot.getParentNode() instanceof Element ? (Element) slot.getParentNode() : null;
			throw new XDSException("Slot '" + name + "' not allowed" + (owner == null ? "" : " (" + owner.getAttribute("id") + ")"), "XDSRegistryMetadataError");
		}
		checkSlot(name, values);
	}

	/**
	 * XDS metadata slot names, configured extended slot names and, for queries and subscriptions,
	 * stored query parameters ($...), which the query checks itself.
	 */
	public boolean isKnownSlotName(String name, String IHEResponseActionType) throws Exception {
		if (SLOT_NAMES.contains(name)) {
			return true;
		}
		if (name != null && name.startsWith("$") && QUERY_ACTIONS.contains(IHEResponseActionType)) {
			return true;
		}
		return isExtendedSlotName(name, userarg);
	}
}
