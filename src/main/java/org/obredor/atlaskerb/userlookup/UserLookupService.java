package org.obredor.atlaskerb.userlookup;

import javax.inject.Named;

/**
 * Looks up the host application's users. Nothing in the login page or the logout filter calls it
 * yet.
 */
@Named
public class UserLookupService {}
