package com.applifier.impact.android;

/**
 * Stand-in for the Applifier Impact video-ad service (not rebuilt): only the type that MainWindow's
 * listener holds. Config.s_enableApplifier is false and nothing creates that listener.
 */
public class ApplifierImpact
{
}
