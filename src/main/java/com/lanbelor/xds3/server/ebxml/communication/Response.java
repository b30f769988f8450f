package com.lanbelor.xds3.server.ebxml.communication;

import org.oasis.ebxml.registry.bindings.rs.RegistryResponseType;

/**
 * The answer of a processed Request: a marshallable RegistryResponse or AdhocQueryResponse.
 */
public class Response
{
   private RegistryResponseType message = null;

   public Response(RegistryResponseType message)
   {
      this.message = message;
   }

   public RegistryResponseType getMessage()
   {
      return message;
   }
}
