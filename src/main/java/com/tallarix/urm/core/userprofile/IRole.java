package com.tallarix.urm.core.userprofile;

/**
 * A role that users can hold.
 */
public interface IRole extends IPermissionHolder {
}
