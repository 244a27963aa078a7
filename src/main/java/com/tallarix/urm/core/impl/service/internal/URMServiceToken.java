package com.tallarix.urm.core.impl.service.internal;

/**
 * Marker service registered by the activator; the permissions service starts only while it is
 * registered.
 */
public class URMServiceToken {
}
