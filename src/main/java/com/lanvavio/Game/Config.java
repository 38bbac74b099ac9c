package com.lanvavio.Game;

public class Config
{
	/**
	 * Both directory strings end in a slash, and s_obbBackupDir also starts with one, since
	 * MainWindow.getOBBPath joins it to the storage root with no separator.
	 */
	static public String s_sdcardDir = "/mnt/sdcard/wrc2014/";
	static public String s_obbBackupDir = "/Android/com.caldalix.wrc2014/";

	// Flag to turn on/off Parse functionality
	static public boolean s_enableParse = true;

	// Parse keys
	static public String s_parseKey1 = "YOUR_PARSE_APPLICATION_ID";
	static public String s_parseKey2 = "YOUR_PARSE_CLIENT_KEY";

	// Flag to turn on/off Parse Twitter connection
	static public boolean s_enableParseTwitter = true;
	
	// Parse Twitter requires Twitter app keys
	static public String s_twitterConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	static public String s_twitterConsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	
	// Flag to turn on/off Parse Facebook connection
	static public boolean s_enableParseFacebook = true;
	
	// Parse Facebook requires Facebook app keys
	static public String s_facebookAppID = "YOUR_FACEBOOK_APP_ID";
	
	// Flag to turn on/off Flurry
	static public boolean s_enableFlurry = false;
	static public boolean s_enableFlurryAds = false;

	// Flurry key
	static public String s_flurryKey = "YOUR_FLURRY_API_KEY";
	
	// Flag to turn on/off Applifier functionality
	static public boolean s_enableApplifier = false;
	
	// Flag to turn on/off Chartboost functionality
	static public boolean s_enableChartBoost = false;

	// Flag to turn on/off Test Flight functionality
	static public boolean s_enableTestFlight = false;

	// Test Flight key
	static public String s_testflightAppToken = "YOUR_TESTFLIGHT_APP_TOKEN";

	
	public static String getOBBPublicKey()
	{
		return "YOUR_LICENSE_PUBLIC_KEY";
	}

	/**
	 * The salt is 20 bytes long and is used by getOBBSALT.
	 */
	private static final byte[] SALT = new byte[]
	{
		0,	0,	0,	0,	0,	0,	0,	0,	0,	0,	0,	0,	0,	0,	0,	0,
		0,	0,	0,	0
	};
	/**
	 * Returns the array itself, not a copy, so a caller that writes into it changes the salt for
	 * every later caller.
	 */
	public static byte[] getOBBSALT()
	{
		return SALT;
	}
}
