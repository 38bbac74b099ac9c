package com.amazon.ags.api;

/** Stand-in for the GameCircle features a game asks for at initialize. */
public enum AmazonGamesFeature
{
	Achievements,
	/**
	 * GameCircle's enum also has Whispersync, which this one lacks.
	 */
	Leaderboards
}
