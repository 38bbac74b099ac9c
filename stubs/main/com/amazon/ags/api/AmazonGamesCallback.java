package com.amazon.ags.api;

/** Stand-in for GameCircle's service callback: told once the client is ready, or why not. */
public interface AmazonGamesCallback
{
	void onServiceReady(AmazonGamesClient _client);
	void onServiceNotReady(AmazonGamesStatus _reason);
}
