package com.welrator.discovery;

//////////////////////////////////////////////////////////////////////////
// Service
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>Service</code> class specifies a service provided by a host
 *  capable discovery device. Examples of services may include
 *  workstation, network camera, printer, PLC, etc.
 */

public interface Service
{

   /**
    * The type of the service managed by the discover server engine.
    * Fixed values between the discovery manager and discovery clients
    *
    * @return Type
    */
    String getType();


   /**
    * The user-friendly name of the service
    *
    * @return Name
    */
   String getName();


   /**
    * The user-friendly description of the service
    *
    * @return Description
    */
   String getDescription();

   /**
    * Get host that provides this service
    *
    * @return Host
    */
   Host getHost();


}
