/*
 * Holds one statistic record: counts of documents, registry packages and associations, the used
 * time, and named string fields taken from the message.
 */
package com.lanbelor.xds3.server.statistic;

import java.util.HashMap;

public class ReportData
{
	private int numdocs = 0;
	private int numrp = 0;
	private int numassoc = 0;
	private double usedtime = 0.0;
	
   public double getUsedtime()
   {
      return usedtime;
   }

   public void setUsedtime( double usedtime )
   {
      this.usedtime = usedtime;
   }

   private HashMap<String,String> data = new HashMap<String,String>();
	
	public int getNumDocs()
	{
		return numdocs;
	}

	public void setNumDocs( int numdocs )
	{
		this.numdocs = numdocs;
	}

	public int getNumRP()
	{
		return numrp;
	}

   public void setNumRP( int numrp )
	{
		this.numrp = numrp;
	}

	public int getNumAssoc()
	{
		return numassoc;
	}

	public void setNumAssoc( int numassoc )
	{
		this.numassoc = numassoc;
	}

	public void setData( HashMap<String,String> data )
	{
		this.data = data;
	}
	
	/**
	 * Repeated names accumulate: setting docid to "a" and then "b" stores "a/b".
	 */
	public void setValue( String name, String value )
	{
		String tmp = data.get( name );
		if( tmp != null ) value = tmp + "/" + value;
		
		data.put( name, value );
	}
	
	public HashMap<String,String> getData()
	{
		return data;
	}
	
	/**
	 * Fields are copied with putAll, so same-named entries are replaced rather than joined with
	 * "/"; the counts and time are overwritten.
	 */
	public void merge( ReportData source )
	{
		data.putAll( source.getData() );
		setNumAssoc( source.getNumAssoc() );
		setNumDocs( source.getNumDocs() );
		setNumRP( source.getNumRP() );
		setUsedtime(source.getUsedtime());
	}
	
	@Override
	public String toString()
	{
		return "ReportData [data=" + data + "]";
	}
}
