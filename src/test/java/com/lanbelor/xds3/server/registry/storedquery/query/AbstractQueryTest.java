/*
 * Unit tests of AbstractQuery.handlCodeAndScheme, which takes a query id, a parameter map and a
 * flag. With the flag set, each code value written as code^^scheme is split into a code list under
 * the same key and a scheme list under the key with Scheme added; other parameters such as the
 * patient id stay as they are. A #n# suffix on a repeated key carries over to its scheme key. A
 * code without ^^ is refused with XDSRegistryError when the flag is true, and with the flag false
 * the same map instance comes back. An empty value is refused with a fixed message.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.util.HashMap;

import org.junit.Test;

/** Code/scheme splitting of stored query parameters (ITI-18), the rule every coded query rests on. */
public class AbstractQueryTest {
	private static final String FIND_DOCS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";

	@Test
	public void codesAndSchemesAreSplitInOrder() throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		// Trace: ('A^^X','B^^Y') becomes codes ('A','B') and schemes ('X','Y') in the same order,
		// so position i of one list pairs with position i of the other.
		p.put("$XDSDocumentEntryClassCode", "('A^^X','B^^Y')");
		p.put("$XDSDocumentEntryPatientId", "'pid^^^&1.2&ISO'");
		HashMap<String, String> n = AbstractQuery.handlCodeAndScheme(FIND_DOCS, p, true);
		assertEquals("('A','B')", n.get("$XDSDocumentEntryClassCode"));
		assertEquals("('X','Y')", n.get("$XDSDocumentEntryClassCodeScheme"));
		// The patient id contains ^^^ but is not a code parameter, so it is left whole.
		assertEquals("'pid^^^&1.2&ISO'", n.get("$XDSDocumentEntryPatientId"));
	}

	@Test
	public void repeatedCodeParameterKeepsItsSchemePartner() throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		// The suffix #1# goes after Scheme in the new key, keeping the two parts of repeated
		// parameters apart.
		p.put("$XDSDocumentEntryEventCodeList#1#", "('E^^S')");
		HashMap<String, String> n = AbstractQuery.handlCodeAndScheme(FIND_DOCS, p, true);
		assertEquals("('E')", n.get("$XDSDocumentEntryEventCodeList#1#"));
		assertEquals("('S')", n.get("$XDSDocumentEntryEventCodeListScheme#1#"));
	}

	@Test
	public void oldStyleCodeIsRefusedOrKeptAsItIs() throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("$XDSDocumentEntryClassCode", "('A')");
		try {
			AbstractQuery.handlCodeAndScheme(FIND_DOCS, p, true);
			fail("old code format accepted");
		} catch (XDSException e) {
			assertEquals("XDSRegistryError", e.getErrorCode());
		}
		// With the flag false nothing is checked or split, and assertSame shows that the very map
		// passed in is returned.
		assertSame(p, AbstractQuery.handlCodeAndScheme(FIND_DOCS, p, false));
	}

	@Test
	public void emptyParameterIsRefused() throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("$XDSDocumentEntryStatus", "");
		try {
			AbstractQuery.handlCodeAndScheme(FIND_DOCS, p, true);
			fail("empty parameter accepted");
		} catch (Exception e) {
			// The message holds the parameter name and the query id exactly as written, including
			// its leading space.
			assertEquals(" Stored Query Parameter ($XDSDocumentEntryStatus) for :" + FIND_DOCS + " is Empty !", e.getMessage());
		}
	}
}
