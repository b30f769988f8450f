/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanbelor.xds3.server.registry.html;

public class HTMLForm {
	}
