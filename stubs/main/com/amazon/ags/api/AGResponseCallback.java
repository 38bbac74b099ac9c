package com.amazon.ags.api;

/** Stand-in for GameCircle's response callback. */
public interface AGResponseCallback<T>
{
	void onComplete(T _result);
}
