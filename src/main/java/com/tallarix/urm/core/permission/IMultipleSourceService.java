package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.util.IDataSourceProvider;

/**
 * A permissions service that holds several data sources, one of them active.
 */
public interface IMultipleSourceService {
	public IDataSourceProvider[] getSources();
	public IDataSourceProvider getActiveSource();
	public boolean setActiveSource(String sourceID);
}
