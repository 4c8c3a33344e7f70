package app.links

/** openExternalUrl started an activity for the link. */
object LinkLaunched

/** openExternalUrl could not open the link. */
object LinkFailure
