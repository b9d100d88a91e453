/*
 * Static helpers shared by the app's screens and services: session and profile state, date and
 * money formatting, phone numbers, colors, dialogs and HTTP calls. init(Context) must run first,
 * because it fills the formatters, phone utility, image loader, colors, typefaces, toast view and
 * default base URLs that the other methods read, and it loads the saved user state from the
 * "userdetails" SharedPreferences. A login goes through buildLoginPayload, a POST through
 * postJsonObject and executeRequest against apiBaseUrl, then processLoginResponse. That last step
 * pushes the returned fields into the static fields and preferences through the save* methods.
 * Server timestamps use the UTC pattern "MMM d, yyyy hh:mm a", and the display helpers turn them
 * into device-zone strings, returning the input or the current time instead of throwing.
 */
package com.jalnedex.kangado.a.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jalnedex.kangado.R;

import app.friends.ApiResponse;
import app.friends.AsyncImageLoader;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract and holding only static members, so it is used through the class name and never
 * instantiated.
 */
public abstract class KangoUtils {

	/**
	 * Prefix for every executeRequest URL. init sets a default, a stored "kangado_hosturl" longer
	 * than 6 characters replaces it, and setApiBaseUrl changes it at runtime.
	 */
	private static String apiBaseUrl;
	/**
	 * Prefix for uploadImage URLs, overridable the same way through "kangado_imageurl" and
	 * setImageBaseUrl.
	 */
	private static String imageBaseUrl;
	private static String placesBaseUrl;
	private static int configValue;
	/**
	 * Display density from init, used by dpToPx to turn dp into pixels.
	 */
	private static float density;
	/**
	 * Loaded from preferences with "" as default, and sent as a request header only when longer
	 * than 5 characters.
	 */
	private static String sessionId;
	/**
	 * First character of the stored user type; 'N' when none is stored or given.
	 */
	private static char userType;
	private static String emailAddress;
	private static String firstName;
	private static String fullName;
	private static String profileImage;
	private static String phoneNumber;
	/**
	 * -1 when nothing is stored or after clearSession; hasUserId treats both -1 and 0 as no user.
	 */
	private static long userId;
	private static boolean darkMode;
	private static int userRole;

	/**
	 * Parses and formats server timestamps in UTC with Locale.US, so month names and AM/PM stay
	 * English whatever the device language.
	 */
	private static SimpleDateFormat dateTimeFormat;
	private static SimpleDateFormat dateTimeSecondsFormat;
	/**
	 * localDateTimeFormat has the same pattern as dateTimeFormat but the device time zone;
	 * dateFormat is the date-only server form "MMM d, yyyy".
	 */
	private static SimpleDateFormat localDateTimeFormat, dateFormat;
	private static boolean initialized;
	private static boolean loggedIn;
	private static DateFormat mediumDateFormat;
	private static DateFormat timeFormat;
	private static DateFormat weekdayFormat;
	private static DateFormat systemDateFormat;
	private static DateFormat monthYearFormat;
	private static boolean hasCamera;
	/**
	 * US-locale currency format capped at two fraction digits, used for both parsing and display
	 * of cents values.
	 */
	private static NumberFormat currencyFormat;
	/**
	 * Default region for parsing phone numbers written without an international prefix.
	 */
	private static String countryCode;
	private static PhoneNumberUtil phoneUtil;
	private static AsyncImageLoader imageLoader;
	/**
	 * nextScreen comes from the login response field "param11"; appVersion is appVersionCode as
	 * text and goes out as the "client-version" header.
	 */
	private static String nextScreen, appVersion;
	/**
	 * pendingAction is a one-shot value: takePendingAction returns it and resets it to -1.
	 */
	private static int appVersionCode, pendingAction;
	/**
	 * Resolved once by init from color resources, then served by getColorForCode.
	 */
	private static int colorPink, colorTeal, colorGray, colorBlack, colorLightGray, colorOffWhite, colorGreen, colorDarkGray;
	private static int colorWhite, colorDigit1, colorDigit2, colorDigit3, colorDigit4, colorDigit5;
	/**
	 * Raw list of image URL strings from the login response; set to null rather than left empty.
	 */
	private static List userImageUrls;

	private static Typeface regularTypeface;
	private static Typeface boldTypeface;

	public static String getEmail() {
		return emailAddress;
	}

	public static String getProfileImage() {
		return profileImage;
	}

	public static String getFullName() {
		return fullName;
	}


	/**
	 * Stores whole seconds since the epoch, not milliseconds, in lastRefreshTime.
	 */
	public static void markRefreshTime() {
		lastRefreshTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Adds 0.5 before the int cast to round to the nearest pixel: 10 dp at density 2.75 gives 27.5
	 * + 0.5 = 28.0, so 28.
	 */
	public static int dpToPx(int dp) {
		return (int)((dp * density) + 0.5f);
	}

	/**
	 * month goes straight into Calendar.MONTH, so it is zero-based (0 is January); the fallback
	 * string prints it as passed.
	 */
	public static String buildDateString(int day, int month, int year) {
		// No reason for a runtime exception here--this is just date display.
		try {
			// Starts from the current moment, so the time-of-day fields are whatever now is; only
			// the date part reaches the output.
			Calendar calDate = Calendar.getInstance();
			calDate.set(Calendar.YEAR, year);
			calDate.set(Calendar.MONTH, month);
			calDate.set(Calendar.DATE, day);

			Date date = calDate.getTime();
			return(mediumDateFormat.format(date));
		} catch (Exception e) {}

		// Reached when the medium format is still null before init, for example month 0 and day 5
		// give "0/5/" plus the year.
		return month + "/" + day + "/" + year;
	}

	/**
	 * Builds the JSON body for a login call; any JSONException is swallowed, so the caller may get
	 * a partly filled object.
	 */
	public static JSONObject buildLoginPayload(Context context, long userId, String email, String password) {
		String deviceString, lastLoginVersion;
		JSONObject payload;

		payload = new JSONObject();
		try {
			SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
			// Written by saveLoginState after each login, and 0 until the first successful one.
			long lastLoginVersionValue = preferences.getLong("lastLoginVersion", 0);
			lastLoginVersion = Long.valueOf(lastLoginVersionValue).toString();

			// Device text is the model name followed by the SDK level in parentheses.
			deviceString = android.os.Build.MODEL;
			deviceString += " (" + android.os.Build.VERSION.SDK_INT + ")";

			// A userId of 0 means "not known" and leaves the key out of the payload.
			if (userId != 0) {
				payload.put("userId", userId);
			}
			payload.put("emailAddress", email);
			payload.put("password", password);
			payload.put("lastLoginVersion", lastLoginVersion);
			payload.put("deviceInfo", deviceString);
		} catch (Exception e) {}

		return payload;
	}

	/**
	 * "param1" and "param2" are required: if either is missing, or the user id is not a number,
	 * getString or Long.valueOf throws before anything is saved, the failure is logged and false
	 * is returned.
	 */
	public static boolean processLoginResponse(Context context, ApiResponse response, String emailAddress, String password) {
		try {
			String userIdString = response.data.getString("param1");
			String newSessionId = response.data.getString("param2");
			String newFirstName = response.data.has("param3") ? response.data.getString("param3") : null;
			String newLastName = response.data.has("param4") ? response.data.getString("param4") : null;
			String newFullName = response.data.has("param5") ? response.data.getString("param5") : null;
			String newProfileImage = response.data.has("param6") ? response.data.getString("param6") : null;
			String newUserType = response.data.has("param7") ? response.data.getString("param7") : null;
			String hostUrl = response.data.has("param8") ? response.data.getString("param8") : null;
			String fbUserId = null;

			if (response.data.has("param10")) {
				fbUserId = response.data.getString("param10");
			}
			if (response.data.has("param11")) {
				// This is set before the save calls, so it survives even when a later step throws
				// and the method returns false.
				nextScreen = response.data.getString("param11");
			}

			// The password is kept only when non-null, and it goes through savePassword, which
			// stores it encrypted.
			saveUserSession(context, Long.valueOf(userIdString), newFirstName, newLastName, emailAddress, fbUserId, password);
			if (emailAddress != null) {
				saveEmail(context, emailAddress);
			}
			saveSessionId(context, newSessionId);
			saveLoginState(context, true);
			saveProfileDetails(context, newFullName, newProfileImage, newUserType);
			// Only a non-empty host replaces the API base, and it is persisted for the next start.
			if (hostUrl != null && hostUrl.length() > 0) {
				setApiBaseUrl(context, hostUrl);
			}
			// A non-numeric "param12" throws here after the session has been saved, so the method
			// returns false with the login state already stored.
			if (response.data.has("param12")) {
				setUserRole(Integer.parseInt(response.data.getString("param12")));
			}
			if (response.data.has("users")) {
				setUserImageUrls(response.data.getJSONArray("users"));
			}
			if (response.data.has("param14")) {
				AppState.setHomeLinks(response.data.getString("param14"));
			}
			// Runs last, once the user id and session are in place.
			KangoPushMessageService.updateRegistration(context, false);
			return true;
		} catch (Exception e) {
			logAnalyticsCategory(context, "User_login", "failed");
			return false;
		}
	}

	/**
	 * Re-renders a UTC server time in the device zone with the same pattern; for example "...
	 * 03:00 PM" in UTC shows as "... 05:00 PM" on a UTC+2 device. Input that cannot be parsed is
	 * returned unchanged.
	 */
	public static String formatLocalDateTime(String dateTime) {
		// No reason for a runtime exception here.  This is just formatting the display.
		try {
			Date date = dateTimeFormat.parse(dateTime);
			return(localDateTimeFormat.format(date));
		} catch (Exception e) {}

		return dateTime;
	}

	/**
	 * Null input returns null; unparsable input is returned as given.
	 */
	private static String formatDateOnly(String dateTime) {
		// This is just formatting the display.  no big deal if it throws.
		try {
			if (dateTime != null) {
				Date date = dateTimeFormat.parse(dateTime);
				return(mediumDateFormat.format(date));
			}
		} catch (Exception e) {}
		return dateTime;
	}

	/* Timestamps for local display */

	public static String formatDayOfWeek(String dateTime) {
		// Format code 0 selects the UTC server pattern, and an unparsable value becomes the
		// current time, so bad input shows today's weekday.
		Date dateTimeValue = parseDate(dateTime, 0);
		return formatDayName(dateTimeValue);
	}

	/**
	 * Takes the date-only server form (dateFormat), not a full timestamp, and shows it in the
	 * device's medium date style.
	 */
	public static String formatMediumDate(String dateTime) {
		// This is just formatting the display.  no big deal if it throws.
		try {
			if (dateTime != null) {
				Date date = dateFormat.parse(dateTime);
				return(mediumDateFormat.format(date));
			}
		} catch (Exception e) {}
		return dateTime;
	}


	/**
	 * Output follows the device's 12/24-hour setting and time zone.
	 */
	public static String formatTime(String dateTime) {
		// This is just formatting the display.  no big deal if it throws.
		try {
			if (dateTime != null) {
				Date date = dateTimeFormat.parse(dateTime);
				return(timeFormat.format(date));
			}
		} catch (Exception e) {}
		return dateTime;
	}

	/**
	 * Each half falls back to the raw input on its own, so an unparsable value comes out as the
	 * input, " on ", then the input again.
	 */
	public static String formatTimeOnDate(String dateTime) {
		String timeDisplay, dateDisplay;

		timeDisplay = formatTime(dateTime);
		dateDisplay = formatDateOnly(dateTime);
		return(timeDisplay + " on " + dateDisplay);
	}


	/**
	 * Unlike the server formats, this pattern uses the default locale and time zone, so weekday
	 * and month names follow the device language.
	 */
	private static String formatDayName(Date date) {
		return(weekdayFormat.format(date));
	}

	/**
	 * Uses the device's short numeric date format, not a weekday name.
	 */
	public static String formatDateWithWeekday(String dateTime) {
		try {
			if (dateTime != null) {
				Date date = dateTimeFormat.parse(dateTime);
				return(systemDateFormat.format(date));
			}
		} catch (Exception e) {}
		return dateTime;
	}

	/**
	 * Null or unparsable input gives false, so an unknown time is never reported as past.
	 */
	public static boolean isDateTimeInPast(String dateTime) {
		if (dateTime != null) {
			try {
				if (dateTimeFormat.parse(dateTime).before(new Date())) {
					return true;
				}
			} catch (Exception e) {}
		}
		return false;
	}

	public static boolean isToday(String dateTime) {
		if (dateTime != null) {
			try {
				Calendar date = Calendar.getInstance();
				date.setTime(dateTimeFormat.parse(dateTime));
				Calendar today = Calendar.getInstance();
				// Compared in the device zone after conversion from UTC, so 23:30 UTC on a UTC+2
				// device counts as the next day.
				return date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
			} catch (Exception e) {}
		}
		return false;
	}

	/* The inverse of formatMediumDate: a displayed date back to the server's "MMM d, yyyy". */
	public static String toServerDate(String date) {
		// Null or a string that does not match the medium format is returned unchanged.
		try {
			if (date != null) {
				return(dateFormat.format(mediumDateFormat.parse(date)));
			}
		} catch (Exception e) {}
		return date;
	}

	public static Calendar parseMediumDateToCalendar(String dateString) {
		Calendar calDate = parseMediumDate(dateString);

		// Fall back to "now" when the date cannot be parsed.
		return calDate == null ? Calendar.getInstance() : calDate;
	}

	/**
	 * Returns null on null or unparsable input; the public wrapper turns that into the current
	 * time.
	 */
	private static Calendar parseMediumDate(String dateString) {
		Calendar calDate = null;

		if (dateString != null) {
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(mediumDateFormat.parse(dateString));
				calDate = cal;
			} catch (Exception e) {}
		}
		return calDate;
	}



	/*
	 * parseDate needs to handle both dates with our type of UTC timestamp
	 * and dates with the MediumDateFormat.
	 */
	public static Date parseDate(String dateString, int formatCode) {
		Date date;

		try {
			// Only code 2 selects the device medium format; every other value, 0 included, uses
			// the UTC server pattern. A null string throws inside parse and lands in the catch,
			// becoming now.
			if (formatCode == 2) {
				date = mediumDateFormat.parse(dateString);
			} else {
				date = dateTimeFormat.parse(dateString);
			}
		} catch (Exception e) {
			// Some unparsable date.  Assume "today".
			date = new Date();
		}
		return date;
	}

	/**
	 * Integer division truncates: 59 gives "59 minutes ago", 150 gives "2 hours ago", 1500 gives
	 * "1 days ago". A negative value stays in the first branch.
	 */
	public static String formatMinutesAgo(long minutesAgo) {
		if (minutesAgo < 60) {
			return minutesAgo + " minutes ago";
		} else if (minutesAgo < 24 * 60) {
			return (minutesAgo / 60) + " hours ago";
		} else {
			return (minutesAgo / (24 * 60)) + " days ago";
		}
	}

	public static String formatDateAndTime(String dateTime) {
		return formatDateOnly(dateTime) + " " + formatTime(dateTime);
	}

	/**
	 * An unparsable time becomes now, which yields "0 minutes ago".
	 */
	public static String formatTimeAgo(String dateTime) {
		Calendar date = parseDateTimeToCalendar(dateTime);

		// Dividing the millisecond difference by 60000 gives whole minutes, truncated toward zero.
		long minutesAgo = (System.currentTimeMillis() - date.getTimeInMillis()) / 60000;
		return formatMinutesAgo(minutesAgo);
	}


	/**
	 * Merges the date from one value with the hour and minute of another. With formatLocal it
	 * emits the device-zone pattern, otherwise the UTC server pattern, so the same inputs give
	 * different wall-clock text.
	 */
	public static String combineDateTime(Date date, Calendar time, boolean formatLocal) {
		Calendar newDate;

		try {
			newDate = Calendar.getInstance();

			// A null date falls back to a fixed placeholder day built from the constants below;
			// Calendar.MONTH 7 is August because months are zero-based.
			if (date == null) {
				newDate.set(Calendar.YEAR, 1971);
				newDate.set(Calendar.MONTH, 7);
				newDate.set(Calendar.DATE, 1);
			} else {
				newDate.setTime(date);
			}

			// A null time means midnight; seconds keep their current value but neither output
			// pattern shows them.
			if (time == null) {
				newDate.set(Calendar.HOUR_OF_DAY, 0);
				newDate.set(Calendar.MINUTE, 0);
			} else {
				newDate.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
				newDate.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
			}

			if (formatLocal) {
				return(localDateTimeFormat.format(newDate.getTime()));
			} else {
				return(dateTimeFormat.format(newDate.getTime()));
			}
		} catch (Exception e) {
			return(null);
		}
	}

	/**
	 * Rounds the current time down to the hour, then moves hours + 1 ahead: at 14:37 with hours 2
	 * this gives 17:00. Seconds and milliseconds are left as they were.
	 */
	public static Calendar getCalendarHoursAhead(int hours) {
		Calendar cal;

		try {
			cal = Calendar.getInstance();
			cal.set(Calendar.MINUTE, 0);
			cal.add(Calendar.HOUR, hours + 1);
			return(cal);
		} catch (Exception e) {
			return(null);
		}
	}

	public static Calendar addMinutes(Calendar cal, int minutes) {
		try {
			// Works on a clone so the caller's Calendar is not changed; a null input throws inside
			// the try and returns null.
			Calendar newCal = (Calendar) cal.clone();
			newCal.add(Calendar.MINUTE, minutes);
			return newCal;
		} catch (Exception e) {
			return(null);
		}
	}

	/**
	 * Builds today's date at the given hour and minute and formats it in the device's time style.
	 */
	public static String formatTimeOfDay(int hourOfDay, int minute) {
		Calendar cal;

		try {
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);

			return timeFormat.format(cal.getTime());
		} catch (Exception e) {
			// Used only when formatting throws; the minute is not zero-padded, so 13 and 5 give
			// "1:5 pm".
			if (hourOfDay > 12) {
				return((hourOfDay - 12) + ":" + minute + " pm");
			} else {
				return(hourOfDay + ":" + minute + " am");
			}
		}
	}

	/**
	 * Never returns null: null or unparsable input yields the current time.
	 */
	public static Calendar parseDateTimeToCalendar(String dateTime) {
		Date date;
		Calendar calDate;

		calDate = Calendar.getInstance();
		if (dateTime != null) {
			try {
				date = dateTimeFormat.parse(dateTime);
				calDate.setTime(date);
			} catch (Exception e) {}
		}
		return(calDate);
	}

	/**
	 * Same as parseDateTimeToCalendar, but reads the pattern in the device zone instead of UTC.
	 */
	public static Calendar parseLocalDateTime(String dateTime) {
		Date date;
		Calendar calDate;

		calDate = Calendar.getInstance();
		if (dateTime != null) {
			try {
				date = localDateTimeFormat.parse(dateTime);
				calDate.setTime(date);
			} catch (Exception e) {}
		}
		return(calDate);
	}

	/**
	 * Only a time of day is parsed, so the date fields come from the parser's defaults rather than
	 * today; on failure the whole value is now.
	 */
	public static Calendar parseTimeToCalendar(String time) {
		Date date;
		Calendar calDate;

		calDate = Calendar.getInstance();
		if (time != null) {
			try {
				date = timeFormat.parse(time);
				calDate.setTime(date);
			} catch (Exception e) {}
		}
		return(calDate);
	}

	/**
	 * Tries the US currency form first: "$12.50" parses to 12.5, is rounded half-up to two places
	 * and shifted, giving 1250. Null or empty input returns 0.
	 */
	public static int parseCurrencyToCents(String price) {
		Number number;
		int priceInCents;

		try {
			if (price != null && price.length() >= 1) {
				number = currencyFormat.parse(price);
				priceInCents = new BigDecimal(number.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP).movePointRight(2).intValue();
				return priceInCents;
			}
		} catch (ParseException e) {
			try {
				// Plain numbers without a currency sign fail the first parse and are read here:
				// "12.5" also gives 1250. Anything else falls through to 0.
				priceInCents = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP).movePointRight(2).intValue();
				return priceInCents;
			} catch (NumberFormatException e2) {}
		}

		return 0;
	}


	/**
	 * The cents are shifted two places left before formatting: 1234 gives "$12.34".
	 */
	public static String formatCurrency(int amountInCents) {
		BigDecimal amount;

		amount = new BigDecimal(amountInCents).setScale(2, BigDecimal.ROUND_HALF_UP).movePointLeft(2);
		return(currencyFormat.format(amount.doubleValue()));
	}

	/**
	 * Same shift without currency symbol or grouping: 1234 gives "12.34", -5 gives "-0.05".
	 */
	public static String formatAmount(int amountInCents) {
		BigDecimal amount;

		amount = new BigDecimal(amountInCents).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP);
		return amount.toPlainString();
	}


	/**
	 * Only strings longer than 6 characters are touched, and only in dark mode. The flag goes
	 * after "&" when the string already has a query and after "?" otherwise.
	 */
	public static String appendDarkMode(String requestSource) {
		if (requestSource != null && requestSource.length()>6) {
			if (!darkMode)
				return requestSource;

			requestSource += (requestSource.contains("?") ? "&" : "?") + "darkMode=Yes";
		}
		return requestSource;
	}

	public static String getEmailAddress() {
		return emailAddress;
	}

	public static boolean hasUserId() {
		if (userId == -1 || userId == 0)
			return false;

		return true;
	}

	public static long getUserId() {
		return(userId);
	}

	/**
	 * A null list from AppState counts as zero children.
	 */
	public static int getChildCount() {
		List children = AppState.getChildren();
		return children == null ? 0 : children.size();
	}

	public static void setConfigValue(int value) {
		configValue = value;
	}

	public static int getUserRole() {
		return userRole;
	}
	public static void setUserRole(int role) {
		userRole = role;
	}

	/**
	 * Read-and-clear: a second call without a new setPendingAction returns -1.
	 */
	public static int takePendingAction() {
		int action = pendingAction;

		setPendingAction(-1);
		return action;
	}

	public static void setPendingAction(int action) {
		pendingAction = action;
	}

	public static List getUserImageUrls() { return userImageUrls; }

	/**
	 * Entries without an "imageUrl" key are skipped. If nothing is left, or an entry is not a JSON
	 * object (the cast throws), the list becomes null.
	 */
	public static void setUserImageUrls(JSONArray imageUrls) {
		JSONObject imageUrlObj;

		userImageUrls = null;
		try {
			if (imageUrls != null && imageUrls.length() > 0) {
				userImageUrls = new ArrayList();
				for (int a = 0; a < imageUrls.length(); a++) {
					imageUrlObj = (JSONObject)imageUrls.get(a);
					if (imageUrlObj.has("imageUrl")) {
						userImageUrls.add(imageUrlObj.getString("imageUrl"));
					}
				}
			}
			if (userImageUrls != null) {
				if (userImageUrls.size() <= 0) {
					userImageUrls = null;
				}
			}
		} catch (Exception e) {
			userImageUrls = null;
		}
	}

	public static void setNextScreen(String nextScreen) {
		KangoUtils.nextScreen = nextScreen;
	}

	public static String getNextScreen() {
		return nextScreen;
	}

	public static void clearNextScreen() {
		nextScreen = null;
	}

	public static boolean isDarkMode() {
		return(darkMode);
	}

	/**
	 * Builds a URL carrying the other user's id with the current user id and session id as query
	 * parameters; sessionId is "" when none was saved.
	 */
	public static String buildEstimateCostUrl(long otherUserId) {
		String url;

		url = "https://www.kangoapp.com/estcost2?t=" + otherUserId + "&u=" + userId + "&s=" + sessionId;
		return(url);
	}

	public static String buildRideDetailUrl(long rideMessageId) {
		String url;

		url = "https://www.kangoapp.com/ridedetail?t=" + rideMessageId + "&u=" + userId + "&s=" + sessionId;
		return(url);
	}

	/**
	 * Encodes the ids with a random value in 0..998 seeded from the clock. u = userId*23, b =
	 * (bundleId+1)*31, r = (random+1)*37, c = (userId+bundleId+random)*71; for userId 10, bundleId
	 * 4, random 5 this gives u=230, b=155, r=222, c=1349.
	 */
	public static String buildBundleUrl(long bundleId) {
		String url;
		long dummyA, dummyB, dummyC, dummyD, randomValue;
		Random generator;

		generator = new Random(System.currentTimeMillis());
		randomValue = generator.nextInt(999);
		dummyA = userId + bundleId + randomValue;
		dummyA *= 71;
		dummyB = userId * 23;
		dummyC = (bundleId+1) * 31;
		dummyD = (randomValue + 1) * 37;

		url = "https://www.kangoapp.com/bundle/app?u=" + dummyB + "&b=" + dummyC + "&r=" + dummyD + "&c=" + dummyA + "&s=" + sessionId;
		return(url);
	}

	public static boolean isLoggedIn() {
		return(loggedIn);
	}

	public static boolean hasCamera() {
		return(hasCamera);
	}


	/**
	 * Uses code 0 and the fixed title "Kango".
	 */
	public static int showAlert(Context context, String message) {
		return showAlertDialog(context, 0, "Kango", message);
	}

	public static int showActivityAlert(AppCompatActivity activity, int code, String message) {
		return showAlertOnUiThread(activity, code, "Kango", message);
	}

	/**
	 * Posts the dialog to the UI thread and returns 0 right away, before it is shown, so the
	 * return value never reflects the user's answer.
	 */
	public static int showAlertOnUiThread(AppCompatActivity activity, final int code, final String title, final String message) {
		final Context ctx;

		ctx = activity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showAlertDialog(ctx, code, title, message);
			}
		});
		return 0;
	}


	/**
	 * The dialog cannot be cancelled with back or an outside tap, only closed with "Ok", whose
	 * empty listener relies on the default dismiss. Any failure to build or show, such as a
	 * non-activity context, is printed and swallowed, and the result is always 0.
	 */
	public static int showAlertDialog(Context context, int code, String title, String message) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.KangoAlertDialogTheme);

			builder
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return(0);
	}

	public static boolean hasLocationPermission(Activity activity) {
		int result;

		// Checks only coarse location; fine location is not consulted.
		result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
		return(result == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Must run before any other helper. The default URLs are set before loadPreferences, so stored
	 * values longer than 6 characters override them.
	 */
	public static void init(Context context) {
		imageBaseUrl = "https://www.kangoapp.com/upload/image/";
		apiBaseUrl = "https://www.kangoapp.com/rest/";
		placesBaseUrl = "https://maps.googleapis.com/maps/api/place/";

		try {
			// A missing package or lookup failure leaves the version code at 0, which is then also
			// sent as "client-version".
			appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e2) {
			appVersionCode = 0;
		}

		appVersion = String.valueOf(appVersionCode);

		loadPreferences(context);
		imageLoader = new AsyncImageLoader();

		initialized = true;
		countryCode = context.getResources().getConfiguration().locale.getCountry();
		if (countryCode == null) {
			countryCode = "US";
		}
		// Server timestamps are read and written in UTC; localDateTimeFormat below shares the
		// pattern but keeps the device zone.
		dateTimeFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		dateTimeSecondsFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US);
		dateTimeSecondsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		localDateTimeFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);

		// These come from the device's date and time settings, so their output differs between
		// devices and languages.
		mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
		weekdayFormat = new SimpleDateFormat("EEEE, MMMM d");
		systemDateFormat = android.text.format.DateFormat.getDateFormat(context);
		monthYearFormat = new SimpleDateFormat("MMMM yyyy");
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		hasCamera = false;
		// Counts any camera, front or back.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			hasCamera = true;
		}
		phoneUtil = PhoneNumberUtil.getInstance();

		density = context.getResources().getDisplayMetrics().density;

		currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
		currencyFormat.setMaximumFractionDigits(2);

		userImageUrls = null;

		// Looks the font up by family name, with style 0 for normal and 1 for bold, and falls back
		// to the system defaults if none comes back.
		regularTypeface = Typeface.create("nunito", 0);
		if (regularTypeface == null) {
			regularTypeface = Typeface.DEFAULT;
		}
		boldTypeface = Typeface.create("nunito", 1);
		if (boldTypeface == null) {
			boldTypeface = Typeface.DEFAULT_BOLD;
		}


		colorPink = ContextCompat.getColor(context, R.color.colorPrimary);
		colorTeal = ContextCompat.getColor(context, R.color.colorKango);
		colorGray = ContextCompat.getColor(context, R.color.nearWhite);
		colorLightGray = ContextCompat.getColor(context, R.color.grey);
		colorOffWhite = ContextCompat.getColor(context, R.color.white);
		colorGreen = ContextCompat.getColor(context, R.color.teal);
		colorDarkGray = ContextCompat.getColor(context, R.color.lightGray);
		colorBlack = ContextCompat.getColor(context, R.color.jetBlack);
		colorWhite = ContextCompat.getColor(context, R.color.kango_white);
		colorDigit1 = ContextCompat.getColor(context, R.color.digit_one);
		colorDigit2 = ContextCompat.getColor(context, R.color.colorPink);
		colorDigit3 = ContextCompat.getColor(context, R.color.digit_three);
		colorDigit4 = ContextCompat.getColor(context, R.color.digit_four);
		colorDigit5 = ContextCompat.getColor(context, R.color.purple);


		// Inflated once from the given context and reused by every showPopup call.
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toastView = layoutInflater.inflate(R.layout.toast, null);

		// Runs last so darkMode matches the configuration at startup; later changes need another
		// detectDarkMode call.
		detectDarkMode(context);
	}


	public static boolean detectDarkMode(Context context) {
		darkMode = false;
		// Masks uiMode down to its night bits, so other uiMode flags do not affect the result.
		if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			darkMode = true;
		}
		return darkMode;
	}

	/**
	 * Maps one-character codes to the colors cached by init. 'E' and 'H' both give colorOffWhite,
	 * 'B' and 'I' both give colorBlack, and any unlisted code gives colorTeal. Before init every
	 * value is 0.
	 */
	public static int getColorForCode(char colorCode) {
		if (colorCode == 'P') {
			return colorPink;
		} else if (colorCode == 'T') {
			return colorTeal;
		} else if (colorCode == 'G') {
			return colorGray;
		} else if (colorCode == 'L') {
			return colorLightGray;
		} else if (colorCode == 'E') {
			return colorOffWhite;
		} else if (colorCode == 'B') {
			return colorBlack;
		} else if (colorCode == 'H') {
			return colorOffWhite;
		} else if (colorCode == 'I') {
			return colorBlack;
		} else if (colorCode == 'N') {
			return colorGreen;
		} else if (colorCode == 'D') {
			return colorDarkGray;
		} else if (colorCode == 'W') {
			return colorWhite;
		} else if (colorCode == '1') {
			return colorDigit1;
		} else if (colorCode == '2') {
			return colorDigit2;
		} else if (colorCode == '3') {
			return colorDigit3;
		} else if (colorCode == '4') {
			return colorDigit4;
		} else if (colorCode == '5') {
			return colorDigit5;
		}
		return colorTeal;
	}

	/**
	 * Wraps the text in a font tag with a fixed hex color, so any markup inside the text is
	 * rendered as HTML. 'D' and every unlisted code share the same gray, and codes such as 'W' or
	 * the digits that getColorForCode knows are not handled here.
	 */
	public static Spanned colorizeText(String text, char textFormatCode) {

		if (textFormatCode == 'P')
			return(Html.fromHtml("<font color=\"#CD176A\">" + text +  "</font>"));
		else if (textFormatCode == 'T') {
			return (Html.fromHtml("<font color=\"#0D99A9\">" + text + "</font>"));
		} else if (textFormatCode == 'G') {
			return (Html.fromHtml("<font color=\"#AFAFAF\">" + text + "</font>"));
		} else if (textFormatCode == 'L') {
			return (Html.fromHtml("<font color=\"#D3D3D3\">" + text + "</font>"));
		} else if (textFormatCode == 'E') {
			return (Html.fromHtml("<font color=\"#F2F2F2\">" + text + "</font>"));
		} else if (textFormatCode == 'B') {
			return (Html.fromHtml("<font color=\"#000000\">" + text + "</font>"));
		} else if (textFormatCode == 'N') {
			return (Html.fromHtml("<font color=\"#80C100\">" + text + "</font>"));
		} else if (textFormatCode == 'D') {
			return (Html.fromHtml("<font color=\"#555555\">" + text + "</font>"));
		}
		return (Html.fromHtml("<font color=\"#555555\">" + text + "</font>"));
	}

	/**
	 * Wraps only the middle part in bold; a null boldPost is left out.
	 */
	public static Spanned buildBoldHtml(String boldPre, String text, String boldPost) {
		StringBuilder htmlText = new StringBuilder();

		htmlText.append(boldPre);
		htmlText.append("<b>");
		htmlText.append(text);
		htmlText.append("</b>");
		if (boldPost != null) {
			htmlText.append(boldPost);
		}
		return(Html.fromHtml(htmlText.toString()));
	}

	public static Typeface getBoldTypeface() {
		return(boldTypeface);
	}

	public static Typeface getRegularTypeface() {
		return(regularTypeface);
	}

	/**
	 * Parses with the device's country as the default region. A valid number comes back in E.164
	 * form ('+', country code, digits), a parsable but invalid one unchanged, and an unparsable
	 * one as given.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		PhoneNumber number;

		if (phoneNumber == null) {
			return null;
		}

		try {
			number = phoneUtil.parse(phoneNumber, countryCode);
		} catch (NumberParseException e) {
			return phoneNumber;
		}

		if (phoneUtil.isValidNumber(number)) {
			phoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
		}
		return(phoneNumber);
	}

	public static boolean isValidPhoneNumber(String phoneNumber) {
		PhoneNumber number;

		// Null is accepted as valid; only a non-null value has to parse and pass isValidNumber.
		if (phoneNumber == null) {
			return true;
		}

		try {
			number = phoneUtil.parse(phoneNumber, countryCode);
		} catch (NumberParseException e) {
			return(false);
		}

		return(phoneUtil.isValidNumber(number));
	}


	public static void loadImage(ImageView imageView, String url, Drawable defaultImage) {
		// Uses the loader created in init.
		imageLoader.display(url, imageView, defaultImage);
	}

	static DateFormat getMonthYearFormat() {
		return(monthYearFormat);
	}

	/**
	 * Copies the saved user state into the static fields, with "" as the default for every string
	 * key.
	 */
	private static boolean loadPreferences(Context context) {
		String userTypeString, apiBaseUrl;

		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		// -1 marks "no saved user"; hasUserId treats it as absent.
		userId = preferences.getLong("kangado_userid", -1);
		sessionId = preferences.getString("kangado_sessionid", "");

		apiBaseUrl = preferences.getString("kangado_hosturl", "");
		// The local apiBaseUrl shadows the field, which is why the field is written through the
		// class name. Values of 6 characters or fewer keep the defaults from init.
		if (apiBaseUrl.length() > 6) {
			KangoUtils.apiBaseUrl = apiBaseUrl;
		}
		String imageUrl = preferences.getString("kangado_imageurl", "");
		if (imageUrl.length() > 6) {
			KangoUtils.imageBaseUrl = imageUrl;
		}
		String placesUrl = preferences.getString("kangado_placesurl", "");
		if (placesUrl.length() > 6) {
			KangoUtils.placesBaseUrl = placesUrl;
		}
		firstName = preferences.getString("kangado_firstname", "");
		fullName = preferences.getString("kangado_fullname", "");
		profileImage = preferences.getString("kangado_myimage", "");
		// Stored values shorter than 4 characters, including the "" that saveProfileImage writes
		// for short images, become null.
		if (profileImage.length() < 4) {
			profileImage = null;
		}
		emailAddress = preferences.getString("kangado_emailaddress", "");
		phoneNumber = preferences.getString("kangado_phonenumber", "");
		userTypeString = preferences.getString("kangado_usertype", "");
		if (userTypeString.length() > 0) {
			userType = userTypeString.charAt(0);
		} else {
			userType = 'N';
		}
		return true;
	}

	public static String getSessionId() {
		return sessionId;
	}

	/**
	 * The stored value is Base64 of a 12-byte GCM IV followed by the ciphertext and tag, as
	 * savePassword writes it. An empty value makes decryption throw and returns "".
	 */
	public static String getPassword(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		String stored = preferences.getString("kangado_password", "");
		try {
			byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
			// The first 12 bytes become the IV, and only the remaining bytes are decrypted.
			return new String(passwordCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, 12))
					.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Stored in plain text by an earlier version: sealed from now on.
			if (stored.length() > 0) {
				savePassword(context, stored);
			}
			return stored;
		}
	}

	/** AES-GCM under the app's own key in the device's keystore, made on first use. */
	private static Cipher passwordCipher(int mode, byte[] iv) throws Exception {
		// Opens the platform keystore; load(null) is how it is loaded, since it needs no file or
		// password.
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// The key is generated once under this alias; later calls reuse it, so data written before
		// stays readable.
		if (!keyStore.containsAlias("kangado_password")) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder("kangado_password",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
			generator.generateKey();
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// For encryption no IV is passed, so the cipher creates a fresh random one that
		// savePassword reads back with getIV. Decryption passes the stored IV with a 128-bit tag.
		if (iv == null) {
			cipher.init(mode, keyStore.getKey("kangado_password", null));
		} else {
			cipher.init(mode, keyStore.getKey("kangado_password", null), new GCMParameterSpec(128, iv));
		}
		return cipher;
	}

	/**
	 * Resets the in-memory user id and removes the identity and password keys; all other stored
	 * keys and fields stay as they are.
	 */
	public static boolean clearSession(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		userId = -1;
		editor.remove("kangado_userid");
		editor.remove("kangado_fbuserid");
		editor.remove("kangado_emailaddress");
		editor.remove("kangado_firstname");
		editor.remove("kangado_lastname");
		editor.remove("kangado_password");
		editor.apply();

		return true;
	}

	/**
	 * Updates the header value used by later requests at once and persists it asynchronously with
	 * apply().
	 */
	public static boolean saveSessionId(Context context, String sessionId) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		KangoUtils.sessionId = sessionId;
		editor.putString("kangado_sessionid", sessionId);
		editor.apply();
		return true;
	}

	/**
	 * Logs a named event with no parameters.
	 */
	public static void logAnalyticsEvent(Context context, String event) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.logEvent(event, null);
	}

	/**
	 * A null category logs the event with an empty bundle.
	 */
	public static void logAnalyticsCategory(Context context, String event, String category) {
		Bundle bundle = new Bundle();

		if (category != null) {
			bundle.putCharSequence("item_category", category);
		}
		logAnalyticsEventWithBundle(context, event, bundle);
	}

	public static void logAnalyticsCategories(Context context, String event, String category, String category2) {
		Bundle bundle = new Bundle();

		if (category != null) {
			bundle.putCharSequence("item_category", category);
		}
		if (category2 != null) {
			bundle.putCharSequence("item_category2", category2);
		}
		logAnalyticsEventWithBundle(context, event, bundle);
	}

	public static void logAnalyticsEventWithBundle(Context context, String event, Bundle bundle) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.logEvent(event, bundle);
	}

	/**
	 * The JSON goes through AppState rather than the intent; the intent only carries the data
	 * string "track" to start the service. Any failure drops the event silently.
	 */
	public static void trackListEvent(Context context, String listCode, String listType, String listDesc, String listValue, String listValue1) {
		JSONObject trackData = new JSONObject();

		try {
			trackData.put("listCode", listCode);
			trackData.put("listType", listType);
			trackData.put("listDesc", listDesc);
			if (listValue != null) {
				trackData.put("listValue", listValue);
			}
			if (listValue1 != null) {
				trackData.put("listValue1", listValue1);
			}
			AppState.setTrackData(trackData.toString());

			Intent intent = new Intent(context, DonevilleDataFetch.class);
			intent.setData(Uri.parse("track"));
			context.startService(intent);
		} catch (Exception e) {}
	}

	/**
	 * false only clears the in-memory flag; true also records the current version code as
	 * "lastLoginVersion" for the next login payload.
	 */
	public static boolean saveLoginState(Context context, boolean state) {
		loggedIn = state;

		// Keep track of the application version we last logged in with.
		if (state) {
			try {
				SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putLong("lastLoginVersion", appVersionCode);
				editor.apply();
			} catch (Exception e) {}
		}
		return(true);
	}

	/**
	 * Stores the user identity in the fields and preferences; a null email keeps the previous one
	 * in both.
	 */
	public static boolean saveUserSession(Context context, long userId, String firstName, String lastName, String emailAddress, String fbUserId, String password) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		KangoUtils.userId = userId;
		KangoUtils.firstName = firstName;

		if (emailAddress != null) {
			KangoUtils.emailAddress = emailAddress;
		}

		editor.putLong("kangado_userid", userId);
		editor.putString("kangado_firstname", firstName);
		editor.putString("kangado_lastname", lastName);

		if (emailAddress != null) {
			editor.putString("kangado_emailaddress", emailAddress);
		}
		editor.putString("kangado_fbuserid", fbUserId);

		if (password != null) {
			// savePassword uses its own editor and apply, so the password is written separately
			// from the keys above.
			savePassword(context, password);
		}

		editor.apply();
		return true;
	}

	/**
	 * Persists only; the in-memory emailAddress is left as it is.
	 */
	public static boolean saveEmail(Context context, String emailAddress) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("kangado_emailaddress", emailAddress);
		editor.apply();
		return true;
	}

	/**
	 * Takes effect for the next executeRequest and persists for the next start.
	 */
	public static boolean setApiBaseUrl(Context context, String apiBaseUrl) {
		KangoUtils.apiBaseUrl = apiBaseUrl;
		context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit().putString("kangado_hosturl", apiBaseUrl).apply();
		return true;
	}

	public static boolean setImageBaseUrl(Context context, String imageBaseUrl) {
		KangoUtils.imageBaseUrl = imageBaseUrl;
		context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit().putString("kangado_imageurl", imageBaseUrl).apply();
		return true;
	}

	public static String getPlacesBaseUrl() {
		return placesBaseUrl;
	}

	public static boolean setPlacesBaseUrl(Context context, String placesBaseUrl) {
		KangoUtils.placesBaseUrl = placesBaseUrl;
		context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit().putString("kangado_placesurl", placesBaseUrl).apply();
		return true;
	}

	/**
	 * Only the first name is kept in memory; the last name is only persisted.
	 */
	public static boolean saveUserName(Context context, String firstName, String lastName) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		KangoUtils.firstName = firstName;
		editor.putString("kangado_firstname", firstName);
		editor.putString("kangado_lastname", lastName);
		editor.apply();
		return true;
	}



	/**
	 * A null or empty user type is stored as "N"; otherwise the full string is saved and its first
	 * character kept in memory.
	 */
	public static boolean saveProfileDetails(Context context, String fullName, String profileImage, String userType) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		KangoUtils.fullName = fullName;
		editor.putString("kangado_fullname", fullName);

		if (userType != null && userType.length() > 0) {
			KangoUtils.userType = userType.charAt(0);
			editor.putString("kangado_usertype", userType);
		} else {
			KangoUtils.userType = 'N';
			editor.putString("kangado_usertype", "N");
		}
		editor.apply();

		saveProfileImage(context, profileImage);
		return true;
	}

	/**
	 * The field keeps the value as given, but only values longer than 4 characters are persisted,
	 * so "abc" stays in memory now and reloads as null later.
	 */
	public static boolean saveProfileImage(Context context, String profileImage) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		KangoUtils.profileImage = profileImage;
		if (profileImage != null && profileImage.length() > 4) {
			editor.putString("kangado_myimage", profileImage);
		} else {
			editor.putString("kangado_myimage", "");
		}
		editor.apply();
		return true;
	}


	public static boolean savePhoneNumber(Context context, String phoneNumber) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		KangoUtils.phoneNumber = phoneNumber;
		editor.putString("kangado_phonenumber", phoneNumber);
		editor.apply();
		return true;
	}

	/**
	 * Returns false and leaves the stored value unchanged when encryption fails, including for a
	 * null password.
	 */
	public static boolean savePassword(Context context, String password) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// Only sealed by the keystore's key, never in plain text: the IV, then the sealed text.
		try {
			Cipher cipher = passwordCipher(Cipher.ENCRYPT_MODE, null);
			byte[] iv = cipher.getIV();
			byte[] text = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			// Joins the IV and the ciphertext into one array in the layout getPassword splits
			// apart.
			byte[] sealed = Arrays.copyOf(iv, iv.length + text.length);
			System.arraycopy(text, 0, sealed, iv.length, text.length);
			editor.putString("kangado_password", Base64.encodeToString(sealed, Base64.NO_WRAP));
		} catch (Exception e) {
			return false;
		}
		editor.apply();
		return true;
	}



	/**
	 * Sends the payload as JSON text and parses the reply as a JSON object into ApiResponse.data.
	 */
	public static ApiResponse postJsonObject(Context context, String requestType, JSONObject payload) {
		return(sendRequest(context, requestType, payload, false));
	}

	/**
	 * Same request, but the reply is parsed as a JSON array into ApiResponse.array.
	 */
	public static ApiResponse postJsonArray(Context context, String requestType, JSONObject payload) {
		return(sendRequest(context, requestType, payload, true));
	}

	/**
	 * Sends an already-serialised body as is and expects an object reply.
	 */
	public static ApiResponse postStringObject(Context context, String requestType, String payload) {
		return(executeRequest(context, requestType, payload, false));
	}


	/**
	 * A null payload stays null here, so executeRequest sends its placeholder body.
	 */
	private static ApiResponse sendRequest(Context context, String requestType, JSONObject payloadObj, boolean expectingJsonArray) {
		if (payloadObj == null) {
			return(executeRequest(context, requestType, null, expectingJsonArray));
		}

		return(executeRequest(context, requestType, payloadObj.toString(), expectingJsonArray));
	}


	/**
	 * Posts to apiBaseUrl + requestType and maps the outcome to ApiResponse codes: the server's
	 * "code" on 200, -100 when that key is missing, -2 for any other HTTP status, -3 for timeouts
	 * and other exceptions. No exception reaches the caller.
	 */
	private static ApiResponse executeRequest(Context context, String requestType, String payloadString, boolean expectingJsonArray) {
		StringBuilder requestUrl;
		ApiResponse apiResponse;
		HttpURLConnection urlConnection;
		URL url;
		BufferedReader in;
		int returnCode;
		JSONObject jsonObject;
		StringBuilder jsonString;
		String inputLine;
		OutputStreamWriter out;

		apiResponse = new ApiResponse();
		urlConnection = null;
		try {
			requestUrl = new StringBuilder();
			requestUrl.append(apiBaseUrl);
			requestUrl.append(requestType);

			url = new URL(requestUrl.toString());
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			// Waits 6 seconds to connect and 26 seconds for each read before throwing
			// SocketTimeoutException.
			urlConnection.setConnectTimeout(6000);
			urlConnection.setReadTimeout(26000);

			// Default headers
			urlConnection.addRequestProperty("User-Agent", "kango-a");
			// A session id of 5 characters or fewer, such as the "" default, leaves the header
			// off.
			if (sessionId != null && sessionId.length() > 5) {
				urlConnection.addRequestProperty("DoneVille-session-id", sessionId);
			}
			urlConnection.addRequestProperty("client-version", appVersion);
			urlConnection.addRequestProperty("Accept", "Application/json");
			urlConnection.addRequestProperty("Content-Type", "Application/json");

			urlConnection.connect();
			out = new OutputStreamWriter(urlConnection.getOutputStream());

			// If no parameters, send a placeholder body.
			if (payloadString != null) {
				// The body always carries JSON, with the placeholder object when there is no
				// payload.
				out.write(payloadString);
			} else {
				payloadString = "{\"dummyKey\":\"dummyValue\"}";
				out.write(payloadString);
			}
			out.close();

			returnCode = urlConnection.getResponseCode();
			if (returnCode == 200) {
				in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				jsonString = new StringBuilder();
				// Lines are joined without separators; JSON parsing does not need them.
				while ((inputLine = in.readLine()) != null) {
					jsonString.append(inputLine);
				}
				in.close();

				// With a JSON object reply, missing "desc" and "type" fall back to a fixed message
				// and the request type.
				if (!expectingJsonArray) {
					jsonObject = new JSONObject(jsonString.toString());
					if (jsonObject.has("code")) {
						apiResponse.code = jsonObject.getInt("code");
					} else {
						apiResponse.code = -100;
					}

					if (jsonObject.has("desc")) {
						apiResponse.message = jsonObject.getString("desc");
					} else {
						apiResponse.message = "Unknown return value";
					}

					if (jsonObject.has("type")) {
						apiResponse.type = jsonObject.getString("type");
					} else {
						apiResponse.type = requestType;
					}
					apiResponse.data = jsonObject;
				} else {
					// With an array reply the code is set to 0 and message and type stay unset.
					apiResponse.array = new JSONArray(jsonString.toString());
					apiResponse.code = 0;
				}
			} else {
				apiResponse.code = -2;
				apiResponse.message = urlConnection.getResponseMessage();
			}
		} catch (SocketTimeoutException e) {
			apiResponse.code = -3;
			apiResponse.message = "Unable to connecto to the internet!";
		} catch (Exception e) {
			apiResponse.code = -3;
			apiResponse.message = e.getLocalizedMessage();
		} finally {
			// Closes the connection's streams too, also when reading failed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return apiResponse;
	}


	/**
	 * Scales to the given width; with maintainAspect the height keeps the ratio (4000x3000 at
	 * width 800 gives 600), otherwise the result is square.
	 */
	public static Bitmap scaleAndRotate(Bitmap imageBitmap, int width, boolean maintainAspect, int rotateValue) {
		int height;
		Bitmap scaledBitmap;
		Matrix matrix;

		scaledBitmap = null;
		if (maintainAspect) {
			height = (int)(imageBitmap.getHeight() * ((double)width / imageBitmap.getWidth()));
		} else {
			height = width;
		}
		scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, true);

		// Rotate if the camera stored some orientation info.
		matrix = null;
		// Values 3, 6 and 8 are the EXIF orientation codes for 180, 90 and 270 degree turns; any
		// other value leaves the bitmap unrotated.
		switch(rotateValue) {
			case 3:
				matrix = new Matrix();
				matrix.postRotate(180);
				break;

			case 6:
				matrix = new Matrix();
				matrix.postRotate(90);
				break;

			case 8:
				matrix = new Matrix();
				matrix.postRotate(270);
				break;
		}

		if (matrix != null) {
			// Rotating by 90 or 270 swaps the width and height of the result.
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
		}
		return(scaledBitmap);
	}



	/**
	 * Posts the bitmap as a JPEG to imageBaseUrl + requestType. Codes follow executeRequest: 0 on
	 * 200 with the file name in message, -2 for other statuses, -3 for exceptions.
	 */
	public static ApiResponse uploadImage(Context context, String requestType, Bitmap imageBitmap) {
		StringBuilder requestUrl;
		ApiResponse apiResponse;
		HttpURLConnection urlConnection;
		URL url;
		BufferedReader in;
		OutputStream out;
		int returnCode;

		apiResponse = new ApiResponse();
		urlConnection = null;
		try {
			requestUrl = new StringBuilder();
			requestUrl.append(imageBaseUrl);
			requestUrl.append(requestType);

			url = new URL(requestUrl.toString());
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			// Shorter limits than executeRequest: 5 seconds to connect and 10 seconds per read.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);

			// Default headers
			urlConnection.addRequestProperty("User-Agent", "kango-a");
			if (sessionId != null && sessionId.length() > 5) {
				urlConnection.addRequestProperty("DoneVille-session-id", sessionId);
			}
			urlConnection.addRequestProperty("client-version", appVersion);
			urlConnection.addRequestProperty("Accept", "Application/json");
			urlConnection.addRequestProperty("Content-Type", "image/jpeg");

			urlConnection.connect();
			out = urlConnection.getOutputStream();

			// Quality 100 gives the largest JPEG; the bitmap is compressed straight into the
			// request stream.
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			returnCode = urlConnection.getResponseCode();
			if (returnCode == 200) {
				in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				// The body is drained and discarded; the file name comes from a header.
				while (in.readLine() != null) {}
				in.close();

				apiResponse.code = 0;
				// Null if the server omits the header, even though code is 0.
				apiResponse.message = urlConnection.getHeaderField("doneville-filename");
				apiResponse.type = "upload";
			} else {
				apiResponse.code = -2;
				apiResponse.message = urlConnection.getResponseMessage();
			}
		} catch (SocketTimeoutException e) {
			apiResponse.code = -3;
			apiResponse.message = "Unable to connecto to the internet!";
		} catch (Exception e) {
			apiResponse.code = -3;
			apiResponse.message = e.getLocalizedMessage();
		} finally {
			// Closes the connection's streams too, also when reading failed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return apiResponse;
	}


	/**
	 * Has an empty body; calls have no effect.
	 */
	public static void ignoreString(String value) {

	}
	public static void onStub(String action) {

	}
	public static void noOpAction() {

	}

	/**
	 * Reuses the one toastView from init and returns null when it or the anchor is missing. The
	 * window does not take focus, and a failure to show it is swallowed, so the returned popup may
	 * not be showing. Hand it back to dismissPopup.
	 */
	public static PopupWindow showPopup(Context context, View anchorView, String message) {
		PopupWindow popupWindow = null;

		try {
			if (toastView == null || anchorView == null) {
				return popupWindow;
			}

			TextView popupText = toastView.findViewById(R.id.toastMessage);
			popupText.setText(message);

			// Not focusable, so it does not take key input from the screen behind it.
			popupWindow = new PopupWindow(toastView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

			try {
				popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
			} catch (Exception e) {}

		} catch (Exception e) {
		}

		return popupWindow;
	}

	/**
	 * Always returns null, so callers can write popup = dismissPopup(popup) to drop the reference
	 * in one step.
	 */
	public static PopupWindow dismissPopup(PopupWindow popup) {
		try {
			if (popup != null) {
				if (popup.isShowing()) {
					popup.dismiss();
				}
			}
		} catch (Exception e){}

		return null;
	}

	public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar, boolean showLogo) {
		activity.setSupportActionBar(toolbar);
		if (showLogo) {
			toolbar.setLogo(R.drawable.logo);
		}
		// setSupportActionBar on the line above is what makes getSupportActionBar return this
		// toolbar's bar here.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * Seconds since the epoch, written by markRefreshTime.
	 */
	private static long lastRefreshTime;
	/**
	 * Set once in init and shared by every showPopup call.
	 */
	private static View toastView;
}
