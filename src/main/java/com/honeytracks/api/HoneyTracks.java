package com.honeytracks.api;

import java.util.Map;

/**
 * Tracks the events of one user; {@link TrackingFactory} creates it.
 * 
 */
public interface HoneyTracks {
	/**
	 * Sets the timestamp attached to every event tracked afterwards.
	 */
	void setTimestamp(long timestamp);
	
	/**
	 * Tracks a click to a landingpage.
	 */
	void trackClick(String uniqueCustomerClickToken, String marketingIdentifier, String landingPageId);
	
	/**
	 * Tracks a click to a landingpage.
	 */
	void trackClick(String uniqueCustomerClickToken, String marketingIdentifier, String marketingPartner, String marketingCampaign, String marketingAd, String landingPage);
	
	/**
	 * Tracks the usage of a feature.
	 */
	void trackFeatureUsage(String featureType, String featureSubType, String featureSubSubType, int quantity);
	
	/**
	 * Tracks the usage of a feature.
	 */
	void trackFeatureUsage(String featureType, String featureSubType, String featureSubSubType, Map<String, String> gameCurrency, int quantity);
	
	/**
	 * Tracks a custom event, sent as the usage of a feature.
	 */
	void trackCustomEvent(String eventType, String eventSubType, String eventSubSubType, int quantity);
	
	/**
	 * Tracks a custom event, sent as the usage of a feature.
	 */
	void trackCustomEvent(String eventType, String eventSubType, String eventSubSubType, Map<String, String> gameCurrency, int quantity);
	
	/**
	 * Tracks a user's levelup.
	 */
	void trackLevelup(int level);
	
	/**
	 * Tracks a user's login.
	 */
	void trackLogin();
	
	/**
	 * Tracks a user's logout.
	 */
	void trackLogout();
	
	/**
	 * Tracks a user's signup and his marketing source.
	 */
	void trackSignup();
	
	/**
	 * Tracks a user's signup and his marketing source.
	 */
	void trackSignup(String marketingIdentifier);
	
	/**
	 * Tracks a user's signup and his marketing source.
	 */
	void trackSignup(String marketingIdentifier, String landingPage, String uniqueCustomerClickToken);
	
	/**
	 * Tracks a user's signup and his marketing source.
	 */
	void trackSignup(String marketingIdentifier, String landingPage);
	
	/**
	 * Tracks a user's signup and his marketing source.
	 */
	void trackSignup(String marketingIdentifier, String marketingPartner, String marketingCampaign, String marketingAd, String landingPage);
	
	/**
	 * Tracks a user's signup and his marketing source.
	 */
	void trackSignup(String marketingIdentifier, String marketingPartner, String marketingCampaign, String marketingAd, String landingPage, String uniqueCustomerClickToken);
	
	/**
	 * Tracks a user sending invitations.
	 */
	void trackViralityInvitation(String inviteType, String inviteMessageToken, int quantity);
	
	/**
	 * Tracks a user accepting invitations.
	 */
	void trackViralityInviteAcceptance(String inviteType, String inviteMessageToken, String sourceUniqueCustomerIdentifier);
	
	/**
	 * Tracks a user's chargeback.
	 */
	void trackVirtualCurrencyChargeback(double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency);
	
	/**
	 * Tracks a user's chargeback.
	 */
	void trackVirtualCurrencyChargeback(String virtualCurrencyName, double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency);
	
	/**
	 * Tracks a user buying virtual currency.
	 */
	void trackVirtualCurrencyPurchase(double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency);
	
	/**
	 * Tracks a user buying virtual currency.
	 */
	void trackVirtualCurrencyPurchase(String virtualCurrencyName, double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency);
	
	/**
	 * Tracks a user buying virtual currency.
	 */
	void trackVirtualCurrencyPurchase(double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency, boolean isFreeAction);
	
	/**
	 * Tracks a user buying virtual currency.
	 */
	void trackVirtualCurrencyPurchase(String virtualCurrencyName, double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 */
	void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, double virtualCurrencyAmount, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 */
	void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, String virtualCurrencyName, double virtualCurrencyAmount, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 */
	void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 */
	void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, String virtualCurrencyName, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 */
	void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, double virtualCurrencyAmount, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 */
	void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, String virtualCurrencyName, double virtualCurrencyAmount, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 */
	void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 */
	void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, String virtualCurrencyName, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction);
	
	/**
	 * Tracks a user's birthyear.
	 */
	void trackUserBirthyear(int birthyear);
	
	/**
	 * Tracks a user's gender.
	 * @throws TrackingException Throws this if gender is neither male nor female
	 */
	void trackUserGender(String gender) throws TrackingException;
	
	/**
	 * Tracks a user's player type.
	 */
	void trackUserCustomStaticClassification(String CustomStaticClassification);
	
	/**
	 * @return Events of this user, to commit with {@link TrackingTransport}.
	 */
	TrackingEvents getEvents();
}
