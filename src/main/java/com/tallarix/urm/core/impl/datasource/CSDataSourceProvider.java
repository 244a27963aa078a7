package com.tallarix.urm.core.impl.datasource;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.urm.core.impl.URMCoreImplActivator;
import com.tallarix.urm.core.util.ICustomDataSourceProvider;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.ldap.LDAPPermissionSource;
import com.tallarix.urm.core.util.ldap.LDAPSettings;
import com.tallarix.urm.core.util.ldap.LDAPUserSource;
import com.tallarix.urm.core.util.ldap.LDAPWritableUserSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

public class CSDataSourceProvider implements IDataSourceProvider, IUpdateableConnectable {
    private IPermissionSource permSource;
    private IUserSource userSource;
    private ConnectionSettings cs;
    private LDAPSettings permSettings;
    private ICustomDataSourceProvider customProvider;
    private OnlineStatus onlineStatus = OnlineStatus.OFFLINE;
    private boolean isLegacy;
    
    private static Map<String, CSDataSourceProvider> providerMap = new HashMap<String, CSDataSourceProvider>();
    
    /**
     * Get an LDAP data source object for an LDAP connection settings object.
     * It is recommended that CM clients use the singleton factory in order
     * to efficiently handle multiple LDAP connections.
     * @param cs connection settings
     * @return new or existing LDAP data source, if available
     * @throws NumberFormatException
     */
    public static CSDataSourceProvider getDataSourceProvider(ConnectionSettings cs, ICustomDataSourceProvider customProvider)
            throws NumberFormatException, NamingException {
        CSDataSourceProvider provider = null;
        CSDataSourceProvider newProvider = null;
        synchronized(providerMap) {
            // Providers are cached per node-id; an open cached one is reused only if it accepts
            // the new settings, otherwise it is closed and replaced.
            provider = providerMap.get(cs.getSetting("node-id"));
            if(provider != null && !provider.isClosed()) {
                if(provider.updateConnectionSettings(cs)) {
                    // done
                    return provider;
                }
            }
            
            // at this point, either the current connection settings differ in the
            // LDAP settings, or update fails.  We need to close the existing connection
            // and re-open.
            if(provider != null) {
                provider.close();
            }
            provider = new CSDataSourceProvider(cs, customProvider);
            providerMap.put(cs.getSetting("node-id"), provider);
            newProvider = provider;
        }
        
        // registration is handled outside of the synchronized block
        if(newProvider != null && URMCoreImplActivator.getDefault() != null) {
            if(newProvider.isAvailable()) {
                URMCoreImplActivator.getDefault().registerDataSource(newProvider);
            } else {
                URMCoreImplActivator.getDefault().unregisterDataSource(newProvider);
            }
        }
        // The provider is returned even when registration was skipped because the activator is not
        // running.
        return provider;
    }
    
	/**
	   * Get an LDAP data source object for an LDAP connection settings object.
	   * It is recommended that CM clients use the singleton factory in order
	   * to efficiently handle multiple LDAP connections.
	   * @param cs connection settings
	   * @return new or existing LDAP data source, if available
	   * @throws NumberFormatException
	   */
	  public static CSDataSourceProvider getDataSourceProvider(ConnectionSettings cs)
	          throws NumberFormatException, NamingException {
	      return getDataSourceProvider(cs,null);
	  }
    
  /**
   * Returns null when any mandatory setting is missing. Port and user-count values go through
   * Integer.parseInt, so a non-numeric value throws NumberFormatException. Missing optional values
   * fall back to allowByDefault false, numUsers 0 and no default domain.
   */
  protected LDAPSettings getLDAPSettingsFromConnectionSettings(ConnectionSettings cs) {
      LDAPSettings permSettings = new LDAPSettings();
      String val;
      
      // Mandatory strings
      val = cs.getSetting("urm-emailAttribute");
      if (val != null) {permSettings.setEmailAttribute(val);} else {return null;}
      val = cs.getSetting("urm-groupBaseDN");
      if (val != null) {permSettings.setGroupBaseDN(val);} else {return null;}
      val = cs.getSetting("urm-groupIDAttribute");
      if (val != null) {permSettings.setGroupIDAttribute(val);} else {return null;}
      val = cs.getSetting("urm-groupMembershipAttribute");
      if (val != null) {permSettings.setGroupMembershipAttribute(val);} else {return null;}
      val = cs.getSetting("urm-groupNameAttribute");
      if (val != null) {permSettings.setGroupNameAttribute(val);} else {return null;}
      val = cs.getSetting("urm-groupObjectClass");
      if (val != null) {permSettings.setGroupObjectClass(val);} else {return null;}
      val = cs.getSetting("urm-permissionsBindDN");
      if (val != null) {permSettings.setPermissionsBindDN(val);} else {return null;}
      // The encoded flag is read before the password because the setter takes both;
      // Boolean.valueOf treats anything but "true", in any case, as false.
      boolean passEncoded=false;
      val = cs.getSetting("urm-permPasswordEncoded");
      if (val != null) {passEncoded = Boolean.valueOf(val);}
      val = cs.getSetting("urm-permissionsBindPassword");
      if (val != null) {permSettings.setPermissionsBindPassword(val,passEncoded);} else {return null;}
      val = cs.getSetting("urm-permissionsIP");
      if (val != null) {permSettings.setPermissionsIP(val);} else {return null;}
      val = cs.getSetting("urm-permissionsPort");
      if (val != null) {permSettings.setPermissionsPort(Integer.parseInt(val));} else {return null;}
      val = cs.getSetting("urm-runEmbedded");
      if (val != null) {permSettings.setRunEmbedded(Boolean.parseBoolean(val));} else {return null;}
      val = cs.getSetting("urm-allowByDefault");
      if (val != null) {permSettings.setAllowByDefault(Boolean.parseBoolean(val));} else {permSettings.setAllowByDefault(false);}
      val = cs.getSetting("urm-serviceID");
      if (val != null) {permSettings.setServiceID(val);} else {return null;}
      val = cs.getSetting("urm-urmManageUsers");
      if (val != null) {permSettings.setUrmManageUsers(Boolean.parseBoolean(val));} else {return null;}
      
      val = cs.getSetting("urm-userBaseDN");
      if (val != null) {permSettings.setUserBaseDN(val);} else {return null;}

      // Optional
      val = cs.getSetting("urm-defaultDomain");
      if (val != null) {permSettings.setDefaultDomain(val);} else {permSettings.setDefaultDomain(null);}

      val = cs.getSetting("urm-userBindDN");
      if (val != null) {permSettings.setUserBindDN(val);} else {return null;}
      // Reset so the user password does not inherit the permissions password's encoded flag.
      passEncoded=false;
      val = cs.getSetting("urm-userPasswordEncoded");
      if (val != null) {passEncoded = Boolean.valueOf(val);}
      val = cs.getSetting("urm-userBindPassword");
      if (val != null) {permSettings.setUserBindPassword(val,passEncoded);} else {return null;}
      val = cs.getSetting("urm-userIDAttribute");
      if (val != null) {permSettings.setUserIDAttribute(val);} else {return null;}
      val = cs.getSetting("urm-userIP");
      if (val != null) {permSettings.setUserIP(val);} else {return null;}
      val = cs.getSetting("urm-userNameAttribute");
      if (val != null) {permSettings.setUserNameAttribute(val);} else {return null;}
      val = cs.getSetting("urm-userObjectClass");
      if (val != null) {permSettings.setUserObjectClass(val);} else {return null;}
      val = cs.getSetting("urm-userPort");
      if (val != null) {permSettings.setUserPort(Integer.parseInt(val));} else {return null;}
      val = cs.getSetting("urm-numUsers");
      if (val != null) {permSettings.setNumUsers(Integer.parseInt(val));} else {permSettings.setNumUsers(0);}
      
      return permSettings;
  }  
    
	protected CSDataSourceProvider(ConnectionSettings cs, ICustomDataSourceProvider customProvider) throws NumberFormatException, NamingException {
	      this.cs = cs;
        // A custom provider skips the LDAP settings entirely; without one, every mandatory setting
        // must be present or construction fails.
        if(customProvider == null) {
            permSettings = getLDAPSettingsFromConnectionSettings(cs);
            if(permSettings == null) {
                throw new IllegalArgumentException("Incomplete connection settings");
            }
            permSource = new LDAPPermissionSource("ou=urm", permSettings);
            // A writable user source is used when URM manages users or the default user and role
            // classes apply.
            if(permSettings.isUrmManageUsers() || permSettings.isDefaultUserAndRoleClasses()) {
            	userSource = new LDAPWritableUserSource(permSettings, permSource);
            } else {
            	userSource = new LDAPUserSource(permSettings, permSource);
            }
            // Only the LDAP path leaves permSettings set; for a custom provider getLDAPSettings()
            // returns null.
            isLegacy=true;
        } else {
            this.customProvider = customProvider;
            permSource = customProvider.createPermSource();
            userSource = customProvider.createUserSource(permSource);
            isLegacy=false;
        }
    }
    
    /**
     * Get LDAP settings for the data source.
     * @return LDAP settings
     */
    public LDAPSettings getLDAPSettings() {
        return permSettings;
    }
    
    public boolean getIsLegacy() {
    	return isLegacy;
    }
        
    /**
     * Close the data source.
     */
    @Override
    public void close() {
	    // A provider marked DEFAULT_OFFLINE is never removed from the cache, unregistered or
	    // closed by this call.
	    if(onlineStatus == OnlineStatus.DEFAULT_OFFLINE) {
	        return;
	    }
        synchronized(providerMap) {
            providerMap.remove(getSourceID());
        }
        URMCoreImplActivator activator = URMCoreImplActivator.getDefault();
        if(activator != null) {
            activator.unregisterDataSource(this);
        }
        if(permSource != null) {
            permSource.close();
        }
        if(userSource != null) {
            userSource.close();
        }
    }
    
    public ConnectionSettings getConnectionSettings() {
        return cs;
    }
    
    /**
     * Get the node name for this data source.
     * @return the name
     */
    public String getDisplayName() {
        return cs.getSetting("node-name");
    }
    
    /**
     * Get the base URL of the node, if known.
     * @return the base URL or null
     */
    public String getBaseURL() {
    	return cs.getSetting("base-url");
    }
    
    /**
     * Get the permission source associated with this data source.
     * @return the permission source object
     */   
    @Override
    public IPermissionSource getPermissionSource() {
        return permSource;
    }
    
    /**
     * Get the user source associated with this data source.
     * @return the user source object
     */
    @Override
    public IUserSource getUserSource() {
        return userSource;
    }
    
    @Override
    public String toString() {
        // A missing node-name prints as "null".
        return getDisplayName() + " (" + getSourceID() + ")";
    }

    @Override
    public String getSourceID() {
    	return cs.getSetting("node-id");
    }

    @Override
    public boolean isAvailable() {
    	// Only the exact string "true" counts; a missing setting means unavailable.
    	return Boolean.toString(true).equals(cs.getSetting("available"));
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CSDataSourceProvider) {
            // Equality and hashCode depend only on node-id, which must be non-null.
            return getSourceID().equals(
                    ((CSDataSourceProvider)obj).getSourceID());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getSourceID().hashCode();
    }

    @Override
    public boolean updateConnectionSettings(ConnectionSettings newSettings) {
        
        // nothing to update once the object is closed
        if(isClosed()) {
            // Returning false makes getDataSourceProvider close and recreate the provider.
            return false;
        }
        
        // delegate to custom provider if set
        if(customProvider != null) {
            if(customProvider.updateConnectionSettings(newSettings)) {
                this.cs = newSettings;
                return true;
            }
            return false;
        }
        
        // check if the settings have potentially changed since the last time.
        // if not, there's no point in updating.
        ConnectionSettings oldSettings = getConnectionSettings();
        
        String newUpdateTimeStr = newSettings.getSetting("lastUpdateTime");
        String oldUpdateTimeStr = oldSettings.getSetting("lastUpdateTime");
        
        // A missing lastUpdateTime counts as 0; a non-numeric one throws NumberFormatException.
        long newUpdateTime = newUpdateTimeStr != null ? Long.parseLong(newUpdateTimeStr) : 0L;
        long oldUpdateTime = oldUpdateTimeStr != null ? Long.parseLong(oldUpdateTimeStr) : 0L;
        
        // Settings that are not newer are accepted without being stored: with old 1200 and new
        // 1200 this returns true and cs keeps the old values.
        if(newUpdateTime <= oldUpdateTime) {
            return true;
        }
        
        // Both sides are flattened to Properties so all LDAP fields are compared together.
        Properties oldProps = new Properties();
        getLDAPSettings().saveToProperties(oldProps);

        Properties newProps = new Properties();
        LDAPSettings newLDAPSettings = getLDAPSettingsFromConnectionSettings(newSettings);
        if(newLDAPSettings == null) {
            // incomplete settings: the caller rebuilds the provider, which refuses them
            return false;
        }

        newLDAPSettings.saveToProperties(newProps);
        
        //Remove the allow by default, service name, and num users settings from the properties, since these can always be updated
        newProps.remove("urm-allowByDefault");
        oldProps.remove("urm-allowByDefault");
        newProps.remove("urm-serviceName");
        oldProps.remove("urm-serviceName");
        newProps.remove("urm-numUsers");
        oldProps.remove("urm-numUsers");
        
        // Everything left must match exactly, or the caller rebuilds the provider and its LDAP
        // connections.
        if(oldProps.toString().equals(newProps.toString())) {
            // The only updates here are the things that we can always update live
            this.cs = newSettings;
            getLDAPSettings().setAllowByDefault(newLDAPSettings.isAllowByDefault());
            getLDAPSettings().setServiceName(newLDAPSettings.getServiceName());
            getLDAPSettings().setNumUsers(newLDAPSettings.getNumUsers());
            return true;
        }
        return false;
    }

    public boolean isClosed() {
        // A provider counts as closed when either source is missing or closed.
        if(permSource == null || userSource == null
                || permSource.isClosed() || userSource.isClosed()) {
            return true;
        }
        return false;
    }
    
    /**
     * Setting DEFAULT_OFFLINE turns close() into a no-op.
     */
    public void setOnlineStatus(OnlineStatus status) {
        this.onlineStatus = status;
    }
    
    @Override
    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }
}
