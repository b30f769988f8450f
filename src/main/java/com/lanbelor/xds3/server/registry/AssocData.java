package com.lanbelor.xds3.server.registry;

/**
 * Source and target of one association with their kind (1 folder, 2 document, 3 submission set,
 * 4 association), object type and status.
 */
public class AssocData {
	public Object source;
	public Object target;
	public int sourceType;
	public int targetType;
	public String sourceObjectType;
	public String targetObjectType;
	public String sStatus;
	public String tStatus;
}
