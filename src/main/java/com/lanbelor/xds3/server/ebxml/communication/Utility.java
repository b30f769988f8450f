/*
 * Builds ebXML registry responses through BindingUtility's rs factory. It makes either a bare
 * Success response or a Failure response that carries a single error built from a Throwable. The
 * one shared instance holds no state, so any caller may use it.
 */
package com.lanbelor.xds3.server.ebxml.communication;

import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.oasis.ebxml.registry.bindings.rs.RegistryError;
import org.oasis.ebxml.registry.bindings.rs.RegistryErrorList;
import org.oasis.ebxml.registry.bindings.rs.RegistryResponse;
import org.oasis.ebxml.registry.bindings.rs.RegistryResponseType;

/**
 * Builds registry responses.
 */
public class Utility
{
   /**
    * Status and severity URNs written into the responses built here.
    */
   public static final String SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
   public static final String FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
   public static final String SEVERITY_ERROR = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";

   private static final Utility instance = new Utility();

   public static Utility getInstance()
   {
      return instance;
   }

   /**
    * Only the status is set; the response carries no error list.
    */
   public RegistryResponse createRegistryResponseSuccess() throws Exception
   {
      RegistryResponse resp = BindingUtility.getInstance().rsFac.createRegistryResponse();
      resp.setStatus(SUCCESS);
      return resp;
   }

   /**
    * A Failure response with one RegistryError. An XDSException gives its error code and its code
    * context prefixed with hw; any other Throwable gives defaultErrorCode and its message. The
    * location is the stack trace.
    */
   public RegistryResponseType createRegistryResponseFromThrowable(Throwable t, String hw, String defaultErrorCode) throws Exception
   {
      BindingUtility bu = BindingUtility.getInstance();
      String errorCode = defaultErrorCode;
      // For any Throwable that is not an XDSException, the message becomes the code context and
      // the caller's default becomes the error code.
      String codeContext = t.getMessage();
      if (t instanceof XDSException) {
         errorCode = ((XDSException) t).getErrorCode();
         codeContext = ((XDSException) t).getCodeContext(hw);
      }
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));

      RegistryError err = bu.rsFac.createRegistryError();
      err.setErrorCode(errorCode);
      // A null context, from a message-less exception or an XDSException giving none, falls back
      // to the Throwable's toString, e.g. just its class name.
      err.setCodeContext(codeContext == null ? "" + t : codeContext);
      err.setLocation(sw.toString());
      err.setSeverity(SEVERITY_ERROR);
      err.setValue("");
      RegistryErrorList list = bu.rsFac.createRegistryErrorList();
      // The list's highest severity matches its single Error entry.
      list.setHighestSeverity(SEVERITY_ERROR);
      list.getRegistryError().add(err);

      RegistryResponse resp = bu.rsFac.createRegistryResponse();
      resp.setStatus(FAILURE);
      resp.setRegistryErrorList(list);
      return resp;
   }
}
