/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.lanbelor.xds3.server.cfg.app;

public class RepositoryConfig {
}
