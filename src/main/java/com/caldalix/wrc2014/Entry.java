/*
 * Holds one leaderboard row: rank, score value and the player's name.
 */
package com.caldalix.wrc2014;

class Entry
{
	int 	rank;
	long	data;
	String	playerName;
}
