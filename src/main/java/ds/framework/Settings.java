package ds.framework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import ds.framework.common.IDate;

import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the allowed locale, time zone and currency arrays from resources and keeps language and
 * intervals in shared preferences.
 */
public class Settings {
	
    /**
     * Settings 
     * 
     * appId: field with application id. 
     *        to be set in derived class. 
     * currentLanguage: 1-based index into validLocales
     * mCurrency:
     * mPreferences: the shared preferences
     * mPreferencesEditor: the Preference Editor
     * validLocales: the valid locales for this application
     * validTimeZones: the valid Time Zones for this application
     * maxThumbnailCacheSize: default number of Thumbnails for cache.
     * thumbnailWidth: the size of the thumbnail images.
     * updateInterval: interval for feed update (to be set or read by derived class)
     * updateUrl: Url for feed update
     * imagesUrl: Url for feed update images
     */
    public int appId;
    /**
     * Index 1 refers to validLocales[0]; a value of 0 makes forceLocale do nothing.
     */
    public int currentLanguage;
	
    private Currency mCurrency;
    
	protected SharedPreferences mPreferences;
	protected SharedPreferences.Editor mPreferencesEditor;
	
    public String[] validLocales;
    public String[] validTimezones;
    public String[] validCurrencies;
    
	public int maxThumbnailCacheSize = 20;
	public int thumbnailWidth = 150;
	public int thumbnailHeight = 150;
    
    public long updateInterval;
    public long imageCacheFileSize;
    
    public String updateUrl;
    public String imagesUrl;
    
    public int eventNotificationServiceId;
    
    /*
     * social networks clients:
     */
    public String twitterClient;
    public String twitterClientSecret;
    public String twitterCallbackUrl;
    public String facebookClient;
    public String facebookClientSecret;
    public String facebookCallbackUrl;
    public String facebookAppId;
    public String foursquareClient;
    public String foursquareClientSecret;
    public String foursquareCallbackUrl;
    public String gowallaClient;
    public String gowallaClientSecret;
    public String gowallaCallbackUrl;
    
    /**
     * The update frequency for location auto update.
     */
    public long locationUpdateFrequency = 20000;

    public Settings(Context c) {
    	Resources res = c.getResources();
    	
    	validLocales = res.getStringArray(R.array.valid_locals);
    	validTimezones = res.getStringArray(R.array.valid_timezones);
    	validCurrencies = res.getStringArray(R.array.valid_currencies);
    	
		mPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		mPreferencesEditor = mPreferences.edit();
    }
    
    /**
     * use this method to set the the Settings up.
     * Precondition: you already called the Settings Constructor.
     * @return 
     * 			true if the language has changed, false otherwise.
     */
    public boolean initialize(){
		return set();
    }
    
    /** 
     * Call this to make sure that the Settings object is persistently stored.
     */
    public void save() {
    }
    
	public boolean onSettingsChanged(int resultCode, Intent data) {
		return set();
	}
	
	
	/**
	 * Call this after you changed the settings in the Preferences.
	 */
	protected boolean set() {
		// Each step only stages values on the editor; nothing is persisted until the commit below.
		boolean ret = setLanguage();
		setUpdateInterval();
		setImageCacheSize();
		mPreferencesEditor.commit();
		return ret;
	}
    
	
	/**
	 * Reads the current language from the preferences and applies it.
	 * All system and application strings and time formats 
	 * are set to that language.
	 * @return true if the language differs from the previously stored one
	 */
	public boolean setLanguage() {
		
		// Stays -1 on first run so the comparison below reports a change.
		int oldLanguage = -1;	    	
		
		// restore the language setting from the preferences. -1 if nothing is stored
		currentLanguage = Integer.parseInt(mPreferences.getString("language", "-1"));
		
		if(currentLanguage == -1) 
		{
			currentLanguage = 1; // default to the first valid locale
			mPreferencesEditor.putString("language", String.valueOf(currentLanguage));
		}
		else
		{
			// Only read when a language was stored, so a fresh install always counts as changed.
			oldLanguage = Integer.parseInt(mPreferences.getString("old_language", "-1"));
		}
		
    	// Needs Global.mActivity to be set, because the configuration is applied through the
    	// current activity's resources.
    	forceLocale();
		
		// check if the language has changed and store it as old language
		boolean result = false;
		if(currentLanguage == oldLanguage) {
			result = false;
		} else {
			result = true;
			// Only staged; set() commits it, while a direct call to setLanguage leaves it
			// uncommitted.
			mPreferencesEditor.putString("old_language", String.valueOf(currentLanguage));
		}
		return result;
	}
	
	/**
	 * Saves the current language to the preferences.
	 */
	public void saveCurrentLanguage() {
		mPreferencesEditor.putString("language", String.valueOf(currentLanguage));
		mPreferencesEditor.putString("old_language", String.valueOf(currentLanguage));
		mPreferencesEditor.commit();
	}
	
	
	/**
	 * 	Use this method to find a valid language in your project.
	 *	Just make sure that the language String you choose is in
	 *	the valid languages.
	 * @param 		String language
	 * @return 
	 * 			false if language is not valid
	 */
	protected boolean findLanguage(String language) {
		
		// Entries in validLocales must be lower case to match, since only the argument is lowered.
		language = language.toLowerCase();
    	String lang;
    	
    	// search valid locales for the specified language
    	for (int i = 0; i < validLocales.length; i++){
    		lang = validLocales[i];
    		
    		/*
    		 * currentLanguage is 1-based, so the found index is shifted by one.
    		 */
    		if (lang.equals(language)){
    			// lang found! Save index in currentLanguage
    			currentLanguage = i+1;
    			return true;
    		}
    	}
    	
    	return false;
	}
	
	
	/**
	 * Use this method to set the language for this application.
	 */
	public void forceLocale() {		
		
		// A stored index larger than validLocales.length throws here, because the index is not
		// range checked.
		if (currentLanguage != 0 && 
			this.validLocales != null && 
			this.validLocales.length != 0) {
			Configuration config = new Configuration();
	        config.setToDefaults();
        	Locale loc = new Locale(this.validLocales[currentLanguage - 1]);
        	config.locale = loc;
        	Global.mActivity.getResources().updateConfiguration(config, Global.mActivity.getResources().getDisplayMetrics());
        	try {
        		// Always the first time zone, whatever the language.
        		IDate.setDefaultTimeZone(TimeZone.getTimeZone(this.validTimezones[0]));

        	} catch (Exception e) {
        		/**
        		 * the timezone array may be empty; then the default time zone stays
        		 */
        	}
        	
        	try {
        		// validCurrencies is indexed in parallel with validLocales, so entry i is the
        		// currency for locale i.
        		mCurrency = Currency.getInstance(this.validCurrencies[currentLanguage - 1]);
        	} catch (Exception e) {
        		/**
        		 * no currency defined for this language;
        		 * getCurrency() falls back to the locale
        		 */
        	}
		}
	}
	
	/**
	 * 
	 * @return
	 * 		The current locale of your app (currentLanguage is set and initialized).
	 */
	public Locale getLocale(){
		return Global.mActivity.getResources().getConfiguration().locale;
	}
	
	public Currency getCurrency() {
		
		if (mCurrency == null) { 
			
			try {
				mCurrency = Currency.getInstance(Global.mActivity.getResources().getConfiguration().locale);
			} catch (Exception e) {
				/*
				 * the current locale has no currency, try the fallbacks
				 */
				try {
					// validLocales[0] is the locale just applied when currentLanguage is 1, so
					// retrying it would gain nothing.
					if (currentLanguage != 1)
						mCurrency = Currency.getInstance(new Locale(this.validLocales[0]));
				} catch (Exception ee) {}
				
				if (mCurrency == null) {
					try {
						mCurrency = Currency.getInstance(Locale.getDefault());
					} catch (Exception ee) {
						// finally try the english locale (a currency needs its country)
						try {
							mCurrency = Currency.getInstance(Locale.US);
						} catch(Exception eee) {}
					}
				}
			}
		}
		return mCurrency;
	}
	
	
	/**
	 * Call this to set the update interval.
	 */
	public void setUpdateInterval() {
		String strInterval = mPreferences.getString("update_interval", null);
		if (strInterval == null) {
			mPreferencesEditor.putString("update_interval", String.valueOf(updateInterval));
		}
		else {
			// Stored as a string preference; a non-numeric value throws NumberFormatException.
			updateInterval = Integer.parseInt(strInterval);
		}
	}
	
	public void setImageCacheSize() {
		String strSize = mPreferences.getString("image_cache_size", null);
		if (strSize == null) {
			// On first run the field's current value is written back as the default.
			mPreferencesEditor.putString("image_cache_size", String.valueOf(imageCacheFileSize));
		}
		else {
			imageCacheFileSize = Integer.parseInt(strSize);
		}
	}
	
	public SharedPreferences.Editor getPreferencesEditor() {
		return mPreferencesEditor;
	}

	public SharedPreferences getPreferences() {
		return mPreferences;
	}
}
