/*
 * Publishes a token service at bundle start, and tracks one OSGi registration of
 * IDataSourceProvider for each source ID. Callers reach registerDataSource and
 * unregisterDataSource through the static instance from getDefault, which is null before start and
 * after stop. On stop, every tracked registration and the token are withdrawn before that instance
 * is cleared.
 */
package com.tallarix.urm.core.impl;

import com.tallarix.urm.core.impl.service.internal.URMServiceToken;
import com.tallarix.urm.core.util.IDataSourceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class URMCoreImplActivator extends Plugin {
    public static final String PLUGIN_ID = "com.tallarix.urm.core.impl";
	
    private static URMCoreImplActivator plugin;
    
    public static URMCoreImplActivator getDefault() {
        return plugin;
    }
    
    private Map<String, ServiceRegistration> registeredMap = new ConcurrentHashMap<String, ServiceRegistration>();

    private ServiceRegistration tokenRegistration = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {
        
        plugin = this;
        super.start(context);
        // Any value other than exactly "true", including an unset property, leaves the token
        // registered.
        if(!"true".equals(System.getProperty("urm.disabled"))) {
            tokenRegistration = context.registerService(
                    URMServiceToken.class.getName(), new URMServiceToken(), null);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        for(ServiceRegistration reg : registeredMap.values()) {
            reg.unregister();
        }
        registeredMap.clear();
        if(tokenRegistration != null) {
            tokenRegistration.unregister();
            tokenRegistration = null;
        }
        plugin = null;
        super.stop(context);
    }
    
    public void registerDataSource(IDataSourceProvider provider) {
        // The new registration is made before the map swap, so a provider reusing a source ID is
        // registered twice until the old registration returned by put is withdrawn below.
        ServiceRegistration reg = registeredMap.put(provider.getSourceID(),
                getBundle().getBundleContext().registerService(
                        IDataSourceProvider.class.getCanonicalName(),
                        provider, null));
        if(reg != null) {
            reg.unregister();
        }
    }
    
    public void unregisterDataSource(IDataSourceProvider provider) {
        // A provider that was never registered, or was already removed, gives null, and nothing
        // happens.
        ServiceRegistration reg = registeredMap.remove(provider.getSourceID());
        if(reg != null) {
            reg.unregister();
        }
    }
}
