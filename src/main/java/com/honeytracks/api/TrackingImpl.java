package com.honeytracks.api;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

/**
 * Creates an {@link HoneyTracks} object with {@link UniqueUser} as rootType.
 * After adding events this class adds the root-object to {@link TrackingEvents}.
 * 
 */
public final class TrackingImpl implements HoneyTracks {
	/**
	 * Defaults to 0. Every event added afterwards carries this value until setTimestamp changes
	 * it.
	 */
	private long timestamp = 0;
	/**
	 * This is the one event list for this user. Every track method appends to it, and getEvents
	 * returns this same object.
	 */
	private final TrackingEvents events;
	
	/**
	 * Creates an {@link HoneyTracks} object with {@link UniqueUser} as rootType.
	 * After adding events this class adds the object to {@link TrackingEvents}.
	 * @param events Reference to {@link TrackingEvents} to add events to.
	 */
	private TrackingImpl(TrackingEvents events) {
		this.events = events;
	}

	/**
	 * Returns a new tracking object for one user.
	 * @param user Every event tracked with this tracking object will have the same unique customer identifier and client ip.
	 * @return New tracking object.
	 */
	protected static HoneyTracks newTrackingFor(UniqueUser user) {
		// The user is bound to the TrackingEvents here, so no track method passes user identifiers
		// per call.
		return new TrackingImpl(TrackingEvents.of(user));
	}

	/**
	 * Sets a custom timestamp attached to every event before tracking.
	 * @param timestamp Timestamp to attach to every event.
	 */
	@Override
	public void setTimestamp(long timestamp) {
		// This only affects events added after the call. The long is passed by value into each
		// addEvent, so events already added keep their earlier timestamp.
		this.timestamp = timestamp;
	}

	/**
	 * Tracks a click to an {@link HoneyTracks}'s selfhosted landingpage.
	 * 
	 * @see HoneyTracks#trackClick(String, String, String)
	 */
	@Override
	public void trackClick(String uniqueCustomerClickToken, String marketingIdentifier, String landingPageId) {
		// ImmutableMap rejects null values, so any null argument throws NullPointerException
		// before the event is added. The key strings are the names the tracker receives.
		events.addEvent(
			"User::Click",
			ImmutableMap.of(
				"UniqueCustomerClickToken", uniqueCustomerClickToken,
				"MarketingIdentifier", marketingIdentifier,
				"LangingPageId", landingPageId
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a click to an foreign {@link HoneyTracks}'s selfhosted landingpage.
	 * 
	 * @see HoneyTracks#trackClick(String, String, String, String, String, String)
	 */
	@Override
	public void trackClick(String uniqueCustomerClickToken, String marketingIdentifier, String marketingPartner, String marketingCampaign, String marketingAd, String landingPage) {
		// The builder keeps insertion order. build() throws on a null value or a duplicate key.
		events.addEvent(
			"User::Click",
			new ImmutableMap.Builder<String, String>()
				.put("UniqueCustomerClickToken", uniqueCustomerClickToken)
				.put("MarketingIdentifier", marketingIdentifier)
				.put("PartnerName", marketingPartner)
				.put("CampaignName", marketingCampaign)
				.put("AdName", marketingAd)
				.put("LandingPage", landingPage)
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks the usage of a feature.
	 * 
	 * @see HoneyTracks#trackFeatureUsage(String, String, String, int)
	 */
	@Override
	public void trackFeatureUsage(String featureType, String featureSubType, String featureSubSubType, int quantity) {
		// An empty map encodes to "{}", so the GameCurrency key is always sent.
		this.trackFeatureUsage(featureType, featureSubType, featureSubSubType, Collections.<String, String>emptyMap(), quantity);
	}
	
	/**
	 * Tracks the usage of a feature.
	 * 
	 * @see HoneyTracks#trackFeatureUsage(String, String, String, Map, int)
	 */
	@Override
	public void trackFeatureUsage(String featureType, String featureSubType, String featureSubSubType, Map<String, String> gameCurrency, int quantity) {
		// Quantity is sent as a decimal string, e.g. 3 becomes "3". Zero and negative values are
		// not checked.
		events.addEvent(
			"Feature::Usage",
			ImmutableMap.of(
				"FeatureType", featureType,
				"FeatureSubType", featureSubType,
				"FeatureSubSubType", featureSubSubType,
				"GameCurrency", TrackingUtil.encode(gameCurrency),
				"Quantity", String.valueOf(quantity)
			),
			timestamp
		);
	}
	
	/**
	 * Tracks the usage of a feature.
	 * 
	 * @see HoneyTracks#trackCustomEvent(String, String, String, int)
	 */
	@Override
	public void trackCustomEvent(String eventType, String eventSubType, String eventSubSubType, int quantity) {
		// Custom events go through trackFeatureUsage, so they are sent as "Feature::Usage" with
		// Feature* keys.
		this.trackFeatureUsage(eventType, eventSubType, eventSubSubType, Collections.<String, String>emptyMap(), quantity);
	}
	
	/**
	 * Tracks the usage of a feature.
	 * 
	 * @see HoneyTracks#trackCustomEvent(String, String, String, Map, int)
	 */
	@Override
	public void trackCustomEvent(String eventType, String eventSubType, String eventSubSubType, Map<String, String> gameCurrency, int quantity) {
		// This sends the same event name and keys as trackFeatureUsage, so equal arguments produce
		// equal events.
		events.addEvent(
			"Feature::Usage",
			ImmutableMap.of(
				"FeatureType", eventType,
				"FeatureSubType", eventSubType,
				"FeatureSubSubType", eventSubSubType,
				"GameCurrency", TrackingUtil.encode(gameCurrency),
				"Quantity", String.valueOf(quantity)
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's levelup.
	 * 
	 * @see HoneyTracks#trackLevelup(int)
	 */
	@Override
	public void trackLevelup(int level) {
		// The level is sent as a string, with no range check.
		events.addEvent("User::Levelup", ImmutableMap.of("Value", String.valueOf(level)), timestamp);
	}
	
	/**
	 * Tracks a user's login.
	 * 
	 * @see HoneyTracks#trackLogin()
	 */
	@Override
	public void trackLogin() {
		// Login, logout and plain signup send only the event name and timestamp, with no payload.
		events.addEvent("User::Login", timestamp);
	}
	
	/**
	 * Tracks a user's logout.
	 * 
	 * @see HoneyTracks#trackLogout()
	 */
	@Override
	public void trackLogout() {
		events.addEvent("User::Logout", timestamp);
	}
	
	/**
	 * Tracks a user's signup.
	 * 
	 * @see HoneyTracks#trackSignup()
	 */
	@Override
	public void trackSignup() {
		events.addEvent("User::Signup", timestamp);
	}
	
	/**
	 * Tracks a user's signup and his marketing source.
	 * 
	 * @see HoneyTracks#trackSignup(String)
	 */
	@Override
	public void trackSignup(String marketingIdentifier) {
		// A null marketingIdentifier throws NullPointerException from ImmutableMap.of.
		events.addEvent("User::Signup", ImmutableMap.of("MarketingIdentifier", marketingIdentifier), timestamp);
	}
	
	/**
	 * Tracks a user's signup and his marketing source.
	 * 
	 * @see HoneyTracks#trackSignup(String, String, String)
	 */
	@Override
	public void trackSignup(String marketingIdentifier, String landingPage, String uniqueCustomerClickToken) {
		// ImmutableMap.of keeps the order given, so the token comes last here but first in the
		// six-argument overload.
		events.addEvent(
			"User::Signup",
			ImmutableMap.of(
				"MarketingIdentifier", marketingIdentifier,
				"LandingPage", landingPage,
				"UniqueCustomerClickToken", uniqueCustomerClickToken
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's signup and his marketing source.
	 * 
	 * @see HoneyTracks#trackSignup(String, String)
	 */
	@Override
	public void trackSignup(String marketingIdentifier, String landingPage) {
		events.addEvent(
			"User::Signup",
			ImmutableMap.of(
				"MarketingIdentifier", marketingIdentifier,
				"LandingPage", landingPage
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's signup and his marketing source.
	 * 
	 * @see HoneyTracks#trackSignup(String, String, String, String, String)
	 */
	@Override
	public void trackSignup(String marketingIdentifier, String marketingPartner, String marketingCampaign, String marketingAd, String landingPage) {
		// All five values must be non-null, or ImmutableMap.of throws.
		events.addEvent(
			"User::Signup",
			ImmutableMap.of(
				"MarketingIdentifier", marketingIdentifier,
				"PartnerName", marketingPartner,
				"CampaignName", marketingCampaign,
				"AdName", marketingAd,
				"LandingPage", landingPage
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's signup and his marketing source.
	 * 
	 * @see HoneyTracks#trackSignup(String, String, String, String, String, String)
	 */
	@Override
	public void trackSignup(String marketingIdentifier, String marketingPartner, String marketingCampaign, String marketingAd, String landingPage, String uniqueCustomerClickToken) {
		// This has the same keys as the five-argument overload plus UniqueCustomerClickToken,
		// which is put first.
		events.addEvent(
			"User::Signup",
			new ImmutableMap.Builder<String, String>()
				.put("UniqueCustomerClickToken", uniqueCustomerClickToken)
				.put("MarketingIdentifier", marketingIdentifier)
				.put("PartnerName", marketingPartner)
				.put("CampaignName", marketingCampaign)
				.put("AdName", marketingAd)
				.put("LandingPage", landingPage)
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user sending invitations.
	 * 
	 * @see HoneyTracks#trackViralityInvitation(String, String, int)
	 */
	@Override
	public void trackViralityInvitation(String inviteType, String inviteMessageToken, int quantity) {
		// Quantity is not checked for zero or negative values.
		events.addEvent(
			"Virality::Invitation",
			ImmutableMap.of(
				"InviteType", inviteType,
				"InviteMessageToken", inviteMessageToken,
				"Quantity", String.valueOf(quantity)
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a user accepting invitations.
	 * 
	 * @see HoneyTracks#trackViralityInviteAcceptance(String, String, String)
	 */
	@Override
	public void trackViralityInviteAcceptance(String inviteType, String inviteMessageToken, String sourceUniqueCustomerIdentifier) {
		// toString on a String returns the same text. A null identifier throws
		// NullPointerException here.
		events.addEvent(
			"Virality::Invitation::Acceptance",
			ImmutableMap.of(
				"InviteType", inviteType,
				"InviteMessageToken", inviteMessageToken,
				"SourceUniqueCustomerIdentifier", sourceUniqueCustomerIdentifier.toString()
			),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's chargeback.
	 * 
	 * @see HoneyTracks#trackVirtualCurrencyChargeback(double, String, double, String, double, String)
	 */
	@Override
	public void trackVirtualCurrencyChargeback(double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency) {
		// Math.abs always sends the amount non-negative, e.g. -120.0 becomes "120.0", so only the
		// event name marks a chargeback. Revenue and payout keep their sign.
		// String.valueOf(double) always has a decimal part, e.g. 5 becomes "5.0".
		events.addEvent(
			"VirtualCurrencies::Chargeback",
			ImmutableMap.<String, String>builder()
				.put("VirtualCurrencyAmount", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("PaymentType", paymentType)
				.put("Revenue", String.valueOf(revenue))
				.put("RevenueCurrency", revenueCurrency)
				.put("Payout", String.valueOf(payout))
				.put("PayoutCurrency", payoutCurrency)
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's chargeback.
	 * 
	 * @see HoneyTracks#trackVirtualCurrencyChargeback(String, double, String, double, String, double, String)
	 */
	@Override
	public void trackVirtualCurrencyChargeback(String virtualCurrencyName, double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency) {
		// Same as the overload above, with VirtualCurrencyName added first.
		events.addEvent(
			"VirtualCurrencies::Chargeback",
			ImmutableMap.<String, String>builder()
				.put("VirtualCurrencyName", virtualCurrencyName)
				.put("VirtualCurrencyAmount", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("PaymentType", paymentType)
				.put("Revenue", String.valueOf(revenue))
				.put("RevenueCurrency", revenueCurrency)
				.put("Payout", String.valueOf(payout))
				.put("PayoutCurrency", payoutCurrency)
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user buying virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualCurrencyPurchase(double, String, double, String, double, String)
	 */
	@Override
	public void trackVirtualCurrencyPurchase(double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency) {
		// Purchases without the flag are sent with IsFreeAction "false".
		this.trackVirtualCurrencyPurchase(virtualCurrencyAmount, paymentType, revenue, revenueCurrency, payout, payoutCurrency, false);
	}
	
	/**
	 * Tracks a user buying virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualCurrencyPurchase(String, double, String, double, String, double, String)
	 */
	@Override
	public void trackVirtualCurrencyPurchase(String virtualCurrencyName, double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency) {
		this.trackVirtualCurrencyPurchase(virtualCurrencyName, virtualCurrencyAmount, paymentType, revenue, revenueCurrency, payout, payoutCurrency, false);
	}
	
	/**
	 * Tracks a user buying virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualCurrencyPurchase(double, String, double, String, double, String, boolean)
	 */
	@Override
	public void trackVirtualCurrencyPurchase(double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency, boolean isFreeAction) {
		// IsFreeAction is sent as the literal "true" or "false". The amount is made non-negative
		// by Math.abs.
		events.addEvent(
			"VirtualCurrencies::Buy",
			ImmutableMap.<String, String>builder()
				.put("VirtualCurrencyAmount", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("PaymentType", paymentType)
				.put("Revenue", String.valueOf(revenue))
				.put("RevenueCurrency", revenueCurrency)
				.put("Payout", String.valueOf(payout))
				.put("PayoutCurrency", payoutCurrency)
				.put("IsFreeAction", isFreeAction ? "true" : "false")
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user buying virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualCurrencyPurchase(String, double, String, double, String, double, String, boolean)
	 */
	@Override
	public void trackVirtualCurrencyPurchase(String virtualCurrencyName, double virtualCurrencyAmount, String paymentType, double revenue, String revenueCurrency, double payout, String payoutCurrency, boolean isFreeAction) {
		events.addEvent(
			"VirtualCurrencies::Buy",
			ImmutableMap.<String, String>builder()
				.put("VirtualCurrencyName", virtualCurrencyName)
				.put("VirtualCurrencyAmount", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("PaymentType", paymentType)
				.put("Revenue", String.valueOf(revenue))
				.put("RevenueCurrency", revenueCurrency)
				.put("Payout", String.valueOf(payout))
				.put("PayoutCurrency", payoutCurrency)
				.put("IsFreeAction", isFreeAction ? "true" : "false")
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsFeaturePurchase(String, String, double, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, double virtualCurrencyAmount, int quantity, boolean isFreeAction) {
		// An empty map encodes to "{}", so GameCurrency is always present.
		this.trackVirtualGoodsFeaturePurchase(featureType, featureSubType, virtualCurrencyAmount, Collections.<String, String>emptyMap(), quantity, isFreeAction);
	}
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsFeaturePurchase(String, String, String, double, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, String virtualCurrencyName, double virtualCurrencyAmount, int quantity, boolean isFreeAction) {
		this.trackVirtualGoodsFeaturePurchase(featureType, featureSubType, virtualCurrencyName, virtualCurrencyAmount, Collections.<String, String>emptyMap(), quantity, isFreeAction);
	}
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsFeaturePurchase(String, String, double, Map, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction) {
		// The event name embeds both types, e.g. "Booster" and "Speed" give
		// "VirtualGoods::Booster::Speed". Both are also sent as keys. A null type would put "null"
		// in the name, but build() then throws.
		events.addEvent(
			"VirtualGoods::" + featureType + "::" + featureSubType,
			ImmutableMap.<String, String>builder()
				.put("Value", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("Quantity", String.valueOf(quantity))
				.put("GameCurrency", TrackingUtil.encode(gameCurrency))
				.put("FeatureType", featureType)
				.put("FeatureSubType", featureSubType)
				.put("IsFreeAction", isFreeAction ? "true" : "false")
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user buying a feature with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsFeaturePurchase(String, String, String, double, Map, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsFeaturePurchase(String featureType, String featureSubType, String virtualCurrencyName, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction) {
		// Same as the overload above, with VirtualCurrencyName put first.
		events.addEvent(
			"VirtualGoods::" + featureType + "::" + featureSubType,
			ImmutableMap.<String, String>builder()
				.put("VirtualCurrencyName", virtualCurrencyName)
				.put("Value", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("Quantity", String.valueOf(quantity))
				.put("GameCurrency", TrackingUtil.encode(gameCurrency))
				.put("FeatureType", featureType)
				.put("FeatureSubType", featureSubType)
				.put("IsFreeAction", isFreeAction ? "true" : "false")
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsItemPurchase(String, TrackingItem, double, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, double virtualCurrencyAmount, int quantity, boolean isFreeAction) {
		this.trackVirtualGoodsItemPurchase(itemType, item, virtualCurrencyAmount, Collections.<String, String>emptyMap(), quantity, isFreeAction);
	}
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsItemPurchase(String, TrackingItem, String, double, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, String virtualCurrencyName, double virtualCurrencyAmount, int quantity, boolean isFreeAction) {
		this.trackVirtualGoodsItemPurchase(itemType, item, virtualCurrencyName, virtualCurrencyAmount, Collections.<String, String>emptyMap(), quantity, isFreeAction);
	}
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsItemPurchase(String, TrackingItem, double, Map, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction) {
		// The item must be non-null, and all its fields must be set, or getMap throws. Item is
		// sent as a JSON string, e.g. {"UniqueId":"7","ImageUrl":"a.png","Name":"Axe"}.
		events.addEvent(
			"VirtualGoods::Item::Buy::" + itemType,
			ImmutableMap.<String, String>builder()
				.put("Value", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("Quantity", String.valueOf(quantity))
				.put("GameCurrency", TrackingUtil.encode(gameCurrency))
				.put("ItemType", itemType)
				.put("Item", TrackingUtil.encode(item.getMap()))
				.put("IsFreeAction", isFreeAction ? "true" : "false")
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user buying a specific item with virtual currency.
	 * 
	 * @see HoneyTracks#trackVirtualGoodsItemPurchase(String, TrackingItem, String, double, Map, int, boolean)
	 */
	@Override
	public void trackVirtualGoodsItemPurchase(String itemType, TrackingItem item, String virtualCurrencyName, double virtualCurrencyAmount, Map<String, String> gameCurrency, int quantity, boolean isFreeAction) {
		// Same as the overload above, with VirtualCurrencyName put first.
		events.addEvent(
			"VirtualGoods::Item::Buy::" + itemType,
			ImmutableMap.<String, String>builder()
				.put("VirtualCurrencyName", virtualCurrencyName)
				.put("Value", String.valueOf(Math.abs(virtualCurrencyAmount)))
				.put("Quantity", String.valueOf(quantity))
				.put("GameCurrency", TrackingUtil.encode(gameCurrency))
				.put("ItemType", itemType)
				.put("Item", TrackingUtil.encode(item.getMap()))
				.put("IsFreeAction", isFreeAction ? "true" : "false")
				.build(),
			timestamp
		);
	}
	
	/**
	 * Tracks a user's birthyear.
	 * 
	 * @see HoneyTracks#trackUserBirthyear(int)
	 */
	@Override
	public void trackUserBirthyear(int birthyear) {
		// The year is not range-checked and is sent as a string in a profile event.
		this.trackUserProfile("Birthyear", String.valueOf(birthyear));
	}
	
	/**
	 * Tracks a user's gender.
	 * 
	 * @see HoneyTracks#trackUserGender(String)
	 */
	@Override
	public void trackUserGender(String gender) throws TrackingException {
		// The comparison ignores case, so "MALE" is accepted and sent as given, not lower-cased. A
		// null gender throws NullPointerException rather than TrackingException.
		if (gender.compareToIgnoreCase("male") == 0 || gender.compareToIgnoreCase("female") == 0)
			this.trackUserProfile("Gender", gender);
		else
			throw new TrackingException("gender have to be male or female, " + gender + " given.");
	}
	
	/**
	 * Tracks a user's player type.
	 * 
	 * @see HoneyTracks#trackUserCustomStaticClassification(String)
	 */
	@Override
	public void trackUserCustomStaticClassification(String CustomStaticClassification) {
		// Any string is accepted. A null one throws from ImmutableMap.of.
		this.trackUserProfile("CustomStaticClassification", CustomStaticClassification);
	}
	
	/**
	 * Tracks a user's profile.
	 * Adds event to internal list of {@link TrackingEvents}.
	 * 
	 * @param type Property to set value.
	 * @param value Value of type to set.
	 */
	private void trackUserProfile(String type, String value) {
		// All profile setters share one event name. Type tells which property Value belongs to.
		events.addEvent("User::Profile", ImmutableMap.of("Type", type, "Value", value), timestamp);
	}
	
	/**
	 * @return Internal events to post to tracker.
	 */
	@Override
	public TrackingEvents getEvents() {
		// This is the live object, not a copy. Events tracked later show up through it, and
		// commit's cleanup acts on it.
		return events;
	}
}
