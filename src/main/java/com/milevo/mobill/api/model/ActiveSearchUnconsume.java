package com.milevo.mobill.api.model;

/**
 * Whether the unconsumed-purchase search is active ("Y"/"N") for an app and user.
 */
public class ActiveSearchUnconsume {
}
