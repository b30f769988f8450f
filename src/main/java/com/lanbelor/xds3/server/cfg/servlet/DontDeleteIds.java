/*
 * Holds a fixed set of identifier strings and answers whether a given string is one of them. A
 * static initializer fills a private Vector once, when the class loads, and the single public
 * static method checks a string against it by exact, case-sensitive equality. No code here adds or
 * removes entries after that, so every call sees the same set. Callers just call
 * containsNotDeleteID with an id; no instance is created and no setup call is needed first.
 */
package com.lanbelor.xds3.server.cfg.servlet;

import java.util.Vector;

/**
 * Used only through its static members; nothing here needs an instance, and no constructor is
 * declared beyond the default one.
 */
public class DontDeleteIds {

	/**
	 * Private and written only by the static block below, so its contents are fixed once class
	 * initialization finishes. Vector's methods are synchronized, so concurrent calls to contains
	 * share it without extra locking.
	 */
	private static Vector<String> initCfgH = new Vector<String>();
	
	static {
		// These entries run in order during class initialization, which the JVM completes before
		// containsNotDeleteID can run. A reader therefore never sees a partly filled set. Order
		// does not matter for lookups, because contains scans the whole Vector.
		initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:AccessControlPolicyFor");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:AffiliatedWith");
	    // Hierarchical names are listed one by one because matching is on the whole string.
	    // Listing "...:AffiliatedWith" does not cover "...:AffiliatedWith:EmployeeOf", and the
	    // reverse is also true, so each child needs its own entry.
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:AffiliatedWith:EmployeeOf");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:AffiliatedWith:MemberOf");
	    initCfgH.addElement("urn:ihe:iti:2007:AssociationType:APND");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:Contains");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:ContentManagementServiceFor");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:EquivalentTo");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:Extends");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:ExternallyLinks");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasFederationMember");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:Implements");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:InstanceOf");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:InvocationControlFileFor");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:InvocationControlFileFor:CatalogingControlFileFor");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:InvocationControlFileFor:ValidationControlFileFor");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:OffersService");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:OwnerOf");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:RelatedTo");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:Replaces");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:ResponsibleFor");
	    initCfgH.addElement("urn:ihe:iti:2007:AssociationType:RPLC");
	    initCfgH.addElement("urn:ihe:iti:2007:AssociationType:signs");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:SubmitterOf");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:Supersedes");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:Uses");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:AssociationType:XDS");
	    initCfgH.addElement("urn:ihe:iti:2007:AssociationType:XFRM");
	    initCfgH.addElement("urn:ihe:iti:2007:AssociationType:XFRM_RPLC");
	    // The ObjectType names follow the same rule: "...:ObjectType:RegistryObject:Person" and
	    // "...:Person:User" are two separate entries, and a string that matches neither exactly is
	    // not in the set.
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:AdhocQuery");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:AuditableEvent");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ClassificationNode");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ClassificationScheme");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalLink");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XACML");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XACML:Policy");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XACML:PolicySet");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XHTML");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XHTML:XForm");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XML");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XML:Schematron");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XMLSchema");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExtrinsicObject:XSLT");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Federation");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Notification");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Organization");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Person");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Person:User");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Registry");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Service");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ServiceBinding");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:SpecificationLink");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Subscription");
	    
	    // Identifiers in urn:uuid form are compared as literal text, like the URN names. A UUID
	    // written with upper-case hex digits would not match these lower-case entries.
	    initCfgH.addElement("urn:uuid:10aa1a4b-715a-4120-bfd0-9760414112c8");
	    initCfgH.addElement("urn:uuid:415715f1-fc0b-47c4-90e5-c180b7b82db6");
	    initCfgH.addElement("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1");
	    initCfgH.addElement("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248");
	    initCfgH.addElement("urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd");
	    initCfgH.addElement("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2");

	    // The two classification scheme names are full identifiers. They are not prefixes; for
	    // example, "urn:oasis:names:tc:ebxml-regrep:classificationScheme:AssociationType:Contains"
	    // would not match the first line.
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:classificationScheme:AssociationType");
	    initCfgH.addElement("urn:oasis:names:tc:ebxml-regrep:classificationScheme:ObjectType");

	    // A further group of urn:uuid entries, checked the same literal way as the ones above.
	    // Adding an id to the protected set only needs another addElement call in this block.
	    initCfgH.addElement("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5");
	    initCfgH.addElement("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4");
	    initCfgH.addElement("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab");
	    initCfgH.addElement("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a");
	    initCfgH.addElement("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832");
	    initCfgH.addElement("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427");
	    initCfgH.addElement("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446");
	    initCfgH.addElement("urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a");
	    initCfgH.addElement("urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d");
	    initCfgH.addElement("urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8");
	    initCfgH.addElement("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d");
	    initCfgH.addElement("urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d");
	    initCfgH.addElement("urn:uuid:aa543740-bdda-424e-8c96-df4873be8500");
	    initCfgH.addElement("urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead");
	    initCfgH.addElement("urn:uuid:f0306f51-975f-434e-a61c-c59651d33983");
	    initCfgH.addElement("urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1");
	    initCfgH.addElement("urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f");
	    
	    // The last entry added. Entries added later in this block are checked by contains just
	    // like earlier ones.
	    initCfgH.addElement("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a");
	}
	
	/**
	 * Returns true only when id equals one of the stored strings. For example,
	 * "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember" gives true.
	 * "urn:oasis:names:tc:ebxml-regrep:AssociationType:hasmember" gives false because
	 * String.equals is case-sensitive. Surrounding whitespace also makes a match fail.
	 */
	public static boolean containsNotDeleteID(String id) {
		// Vector.contains walks the elements using equals, so the cost grows with the number of
		// entries. A null id returns false, since Vector handles null without throwing and no null
		// element is ever added.
		return initCfgH.contains(id);
	}
}
