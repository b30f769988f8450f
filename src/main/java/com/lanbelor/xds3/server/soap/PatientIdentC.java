/*
 * Declares an empty class with no fields or methods.
 */
package com.lanbelor.xds3.server.soap;

public class PatientIdentC {
}
