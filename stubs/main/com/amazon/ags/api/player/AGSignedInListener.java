package com.amazon.ags.api.player;

/** Stand-in for GameCircle's listener of the local player's sign-in state. */
public interface AGSignedInListener
{
	void onSignedInStateChange(boolean _isSignedIn);
}
