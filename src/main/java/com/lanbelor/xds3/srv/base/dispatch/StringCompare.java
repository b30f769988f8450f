package com.lanbelor.xds3.srv.base.dispatch;

public class StringCompare {

	/**
	 * Commas on both sides match whole entries only: ",A,BC," lacks ",B,".
	 */
	public static boolean contains(String source, String value){
		//immer mit deklimitern versehen
		if (source==null || source.length()==0) return false;
		if (value==null || value.length()==0) return false;//arghhhhhhhhhh keine schnelle Lösung
		
		source=","+source+",";
		value=","+value+",";
		
		return (source.indexOf(value) != -1);		
	}
	
	
	
}
