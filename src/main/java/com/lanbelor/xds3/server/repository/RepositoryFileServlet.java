/*
 * Empty placeholder class with no members.
 */
package com.lanbelor.xds3.server.repository;

public class RepositoryFileServlet {}
