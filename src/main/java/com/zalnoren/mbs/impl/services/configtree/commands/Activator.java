/*
 * Publishes a ConfigCommands object as a PluggableCommands service in the "cft" group when the
 * bundle starts, and on stop unregisters it and then releases it; sReg being non-null marks a
 * completed registration.
 */
package com.zalnoren.mbs.impl.services.configtree.commands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.util.pcommands.PluggableCommands;

public class Activator implements BundleActivator{
  
  private ConfigCommands configCommands = null;
  private ServiceRegistration sReg = null;
  private BundleContext bc; 
  
  public void start(BundleContext _bc) throws Exception{
    bc = _bc;
    Hashtable reg_props = new Hashtable(3);
    reg_props.put("group","cft");
    reg_props.put("description","ConfigTree commands");
    configCommands = new ConfigCommands(bc);
    sReg = bc.registerService(PluggableCommands.class.getName(),configCommands,reg_props);
  }
  
  public void stop(BundleContext bc) throws Exception{
    if(sReg != null){
      sReg.unregister();
      sReg = null;
      // Release comes after unregistering, so the service registry no longer hands out these
      // commands once they are released.
      configCommands.release();
      configCommands = null; 
    }
  }
  
  

}
