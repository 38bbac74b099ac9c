/*
 * Holds data only, with package-private fields and no methods.
 */
package com.caldalix.wrc2014;

import java.util.Vector;

/**
 * A loaded leaderboard page: entries holds Entry rows, and numEntries is the bound the
 * getLoadedScore* accessors check.
 */
class Page
{
	Vector	entries;
	int		numEntries;
}
