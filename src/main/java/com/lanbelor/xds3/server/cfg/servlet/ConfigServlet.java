/*
 * Abstract base with no members, extended by both isRegistry configuration subclasses.
 */
package com.lanbelor.xds3.server.cfg.servlet;

abstract class ConfigServlet {
}
