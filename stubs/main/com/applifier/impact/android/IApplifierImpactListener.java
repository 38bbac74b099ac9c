package com.applifier.impact.android;

/**
 * Stand-in for the Applifier Impact ad service's listener (not rebuilt), with the callbacks that
 * MainWindow's listener implements.
 */
public interface IApplifierImpactListener
{
    void onImpactOpen();

    void onImpactClose();

    void onVideoStarted();

    void onVideoCompleted(String rewardItemKey, boolean skipped);

    void onCampaignsAvailable();

    void onCampaignsFetchFailed();
}
