package org.obredor.atlaskerb.userlookup;

import javax.inject.Named;

/** Looks up the host application's users. */
@Named
public class UserLookupService {}
