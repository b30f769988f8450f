package com.lanbelor.xds3.server.ebxml.binding;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

import org.oasis.ebxml.registry.bindings.rim.IdentifiableType;
import org.oasis.ebxml.registry.bindings.rim.ObjectRefType;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectListType;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.w3c.dom.Element;

/**
 * Shared access to the ebXML Registry 3.0 JAXB bindings: the object factories, the unmarshalling
 * of request elements and the split of a RegistryObjectList into registry objects and object refs.
 */
public class BindingUtility
{
   private static final SysOut sysLog = SysOut.getInstance("XDS3");
   private static BindingUtility instance = null;

   public org.oasis.ebxml.registry.bindings.rim.ObjectFactory rimFac = new org.oasis.ebxml.registry.bindings.rim.ObjectFactory();
   public org.oasis.ebxml.registry.bindings.query.ObjectFactory queryFac = new org.oasis.ebxml.registry.bindings.query.ObjectFactory();
   public org.oasis.ebxml.registry.bindings.rs.ObjectFactory rsFac = new org.oasis.ebxml.registry.bindings.rs.ObjectFactory();

   /** Made on first use; thread-safe. Unmarshallers are made per call because they are not. */
   private JAXBContext jaxbContext = null;

   private BindingUtility()
   {
   }

   public static synchronized BindingUtility getInstance()
   {
      if (instance == null)
         instance = new BindingUtility();
      return instance;
   }

   private synchronized JAXBContext _getJAXBContext() throws JAXBException
   {
      if (jaxbContext == null) {
         jaxbContext = JAXBContext.newInstance(
               "org.oasis.ebxml.registry.bindings.rim:"
                     + "org.oasis.ebxml.registry.bindings.rs:"
                     + "org.oasis.ebxml.registry.bindings.lcm:"
                     + "org.oasis.ebxml.registry.bindings.query:"
                     + "org.oasis.ebxml.registry.bindings.cms",
               this.getClass().getClassLoader());
      }
      return jaxbContext;
   }

   /**
    * Returns the live list of objs, so changes to its items and additions to the list reach the
    * request that is persisted later. A null objs gives an empty list.
    */
   public List getRegistryObjectList(RegistryObjectListType objs)
   {
      if (objs == null)
         return new ArrayList();
      return objs.getIdentifiable();
   }

   /**
    * Unmarshals the request root element of a SOAP body (SubmitObjectsRequest, AdhocQueryRequest,
    * RemoveObjectsRequest ...). Returns null for a null element; any validation event fails.
    */
   public Object getRequestObject(Element req) throws Exception
   {
      if (req == null)
         return null;
      Unmarshaller unmarshaller = _getJAXBContext().createUnmarshaller();
      unmarshaller.setEventHandler(new ValidationEventHandler() {
         public boolean handleEvent(ValidationEvent event)
         {
            sysLog.error("getRequestObject: " + event.getMessage());
            return false;
         }
      });
      return unmarshaller.unmarshal(req);
   }

   /**
    * Puts every top-level ObjectRef of objs into idToObjectRef and every other registry object
    * into idToRegistryObject, both keyed by id.
    */
   public void getObjectRefsAndRegistryObjects(RegistryObjectListType objs, Map idToRegistryObject, Map idToObjectRef)
   {
      for (Iterator it = getRegistryObjectList(objs).iterator(); it.hasNext();) {
         IdentifiableType o = (IdentifiableType) it.next();
         if (o instanceof ObjectRefType)
            idToObjectRef.put(o.getId(), o);
         else if (o instanceof RegistryObjectType)
            idToRegistryObject.put(o.getId(), o);
      }
   }
}
