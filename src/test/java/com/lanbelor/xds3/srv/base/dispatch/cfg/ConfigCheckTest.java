/*
 * Checks that ConfigCheck.checkCFG refuses LocalSystem sections. Each case starts from a fresh
 * section, removes or changes one or two keys, and expects an exception whose message starts with
 * "XDS Config Error".
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

/** The checks a LocalSystem section must pass before a config (re)load is taken over. */
public class ConfigCheckTest {

	/**
	 * Builds a new Properties on each call, so a change made for one case never carries into the
	 * next.
	 */
	private static Properties section() {
		Properties p = new Properties();
		p.put(ConfigKeys.urlpattern, "C1");
		p.put(ConfigKeys.localnode, "localhost");
		p.put(ConfigKeys.localport, "8081");
		p.put(ConfigKeys.localscheme, "http");
		p.put(ConfigKeys.id, "1.2.3");
		p.put(ConfigKeys.xdsdomainID, "1.2.3.1");
		p.put(ConfigKeys.homeCommunityID, "urn:oid:1.2.3.2");
		return p;
	}

	private static void refused(Properties p, String why) {
		try {
			ConfigCheck.checkCFG(p);
			// fail throws an AssertionError, which is an Error rather than an Exception, so the
			// catch below does not swallow it.
			fail("accepted: " + why);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("XDS Config Error"));
		}
	}

	@Test
	public void sectionWithoutDomainOrWithBadHomeIsRefused() {
		Properties p = section();
		p.remove(ConfigKeys.xdsdomainID);
		refused(p, "no localDomainID");
		// The section is built again so the domain removed above is present here.
		p = section();
		p.put(ConfigKeys.homeCommunityID, "1.2.3.2");
		refused(p, "home without urn:oid:");
		p = section();
		p.put(ConfigKeys.homeCommunityID, "urn:oid:1.2.x");
		refused(p, "home not an OID");
		p = section();
		p.put(ConfigKeys.setHomeId, "true");
		p.remove(ConfigKeys.homeCommunityID);
		refused(p, "setHomeId without home");
	}

	@Test
	public void forwardingNeedsIdReplacement() {
		Properties p = section();
		p.put(ConfigKeys.forwardSubmitURL, "http://localhost:1/XDS3/C2");
		p.put(ConfigKeys.filter, "sourceId#1.2");
		// Together with the forward URL and filter above, this is the one setting that makes the
		// section invalid.
		p.put(ConfigKeys.setObjectIDs, "false");
		refused(p, "forward without object ids");
	}
}
