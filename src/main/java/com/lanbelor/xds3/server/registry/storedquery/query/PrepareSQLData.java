/*
 * Pairs an SQL string with the values for its placeholders; RegistrySQ reads both back and binds
 * the values with setString in list order.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.List;

public class PrepareSQLData 
{
    private String sql=null;
    private List params=null;        
            
            
    public PrepareSQLData(String sql,List params)
{
    this.sql=sql;
    this.params=params;
    }
    
    
    public String getSQL()
    {
        return this.sql;
    }
    
    public List getParams()
    {
        return params;
    }
}
