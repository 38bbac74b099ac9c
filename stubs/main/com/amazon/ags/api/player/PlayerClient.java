package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

/**
 * Stand-in for GameCircle's player client: one local player, signed in until a test's call
 * (setSignedIn) signs it out, which the signed-in listener hears later on the main looper.
 */
public class PlayerClient
{
	private static Player				s_player	= new Player("LocalPlayer", "local-player");
	private static boolean				s_signedIn	= true;
	private static AGSignedInListener	s_listener;

	public boolean isSignedIn()
	{
		return s_signedIn;
	}

	public void setSignedInListener(AGSignedInListener _listener)
	{
		s_listener = _listener;
	}

	public AGResponseHandle<RequestPlayerResponse> getLocalPlayer()
	{
		return new AGResponseHandle<RequestPlayerResponse>(new RequestPlayerResponse(getSignedInPlayer()));
	}

	/** The local player, or null when signed out. */
	public static Player getSignedInPlayer()
	{
		return s_signedIn ? s_player : null;
	}

	// Test seeding
	public static void setLocalPlayer(String _alias, String _id)
	{
		s_player = new Player(_alias, _id);
	}

	public static void setSignedIn(final boolean _signedIn)
	{
		s_signedIn = _signedIn;
		final AGSignedInListener listener = s_listener;
		if (listener != null)
			AmazonGamesClient.post(() -> listener.onSignedInStateChange(_signedIn));
	}
}
