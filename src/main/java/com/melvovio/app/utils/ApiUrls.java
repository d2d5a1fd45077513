/*
 * Builds the server URLs the app calls for API requests, uploads, streams, a global service and
 * cookie-scoped requests, starting from string resources. When the loopdapp boolean resource is
 * true, the API, upload and stream getters swap in a regional variant of their resource. They
 * choose it by resolving an environment name from the local database, keyed on the current event
 * or, when there is none, on the first appcontainer row. The path helpers pass a base through
 * joinUrl, which keeps an absolute path as is and otherwise appends the path with no separator
 * added.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.advanceautoparts300001064.R;

public class ApiUrls {

	/**
	 * Returns base_api_url unless loopdapp is set, in which case the environment lookup below
	 * picks one of seven regional resources; a name outside those seven, including an empty
	 * string, leaves base_api_url in place.
	 */
	public static String getBaseApiUrl(Context context)
	{
		if(context == null)
			return "";

		String url = context.getString(R.string.base_api_url);

		if(context.getResources().getBoolean(R.bool.loopdapp))
		{
			// Resolves the environment in a fixed order: with no current event, the first
			// appcontainer row, defaulting to aws-eu when it has no environment column; with an
			// event, the event row's own environment, then its app's (appid from the event row,
			// else AppConfig.appId), then the appcontainer row whose tceventid is the event id,
			// then the one whose tcappid is the app id.
			class dbEnvironmentTask {
				public String execute()
				{
					String env = "";
					String eventId = CurrentEvent.getInstance().getEventId();
					if(eventId == null)
					{
						DataRow rw = DatabaseHelper.queryFirst("appcontainer");
						env = rw.getOrDefault("environment", "aws-eu");
					}
					else
					{
						DataRow rw = DatabaseHelper.queryFirst("events", "id", eventId);
						if(rw.hasKey("environment"))
						{
							// An environment on the event row is used as is and ends the lookup.
							env = rw.getString("environment");
						}
						else
						{
							DataRow apprw = new DataRow();
							if(rw.hasKey("appid"))
							{
								String appId = rw.getString("appid");
								apprw = DatabaseHelper.queryFirst("app", "id", appId);
							}
							else
							{
								apprw = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
							}

							if(apprw.hasKey("environment"))
							{
								env = apprw.getString("environment");
							}

							// Reached when the app row gave no environment; null and empty are
							// both treated as unset, so either one moves the lookup on to the
							// appcontainer tables.
							if(env == null || env.equals(""))
							{
								env = DatabaseHelper.queryFirst("appcontainer", "tceventid", eventId).getString("environment");

								// The app-id fallback runs only when the app row carries an id;
								// otherwise env keeps whatever the event-id lookup returned, which
								// may be empty.
								if( (env == null || env.equals("")) && apprw.hasKey("id") )
								{
									String appId = apprw.getString("id");
									env = DatabaseHelper.queryFirst("appcontainer", "tcappid", appId).getString("environment");
								}
							}
						}
					}

					return env;
				}
			};

			String environment = new dbEnvironmentTask().execute();

			// Only a null result falls back to aws-eu; an empty string matches none of the names
			// below, so the method returns base_api_url.
			if(environment == null)
			{
				environment = "aws-eu";
			}

			if(environment.equals("aws-eu"))
			{
				url = context.getString(R.string.base_api_url_eu);
			}
			else if(environment.equals("aws-syd"))
			{
				url = context.getString(R.string.base_api_url_syd);
			}
			else if(environment.equals("aws-us"))
			{
				url = context.getString(R.string.base_api_url_us);
			}
			else if(environment.equals("aws-perf"))
			{
				url = context.getString(R.string.base_api_url_perf);
			}
			else if(environment.equals("aws-uat"))
			{
				url = context.getString(R.string.base_api_url_uat);
			}
			else if(environment.equals("aws-qa"))
			{
				url = context.getString(R.string.base_api_url_qa);
			}
			else if(environment.equals("aws-stage"))
			{
				url = context.getString(R.string.base_api_url_stage);
			}
		}

		return url;
	}

	public static String getApiUrl(Context context, String path)
	{
		return joinUrl(getBaseApiUrl(context), path);
	}

	/**
	 * Removes the gateway path segment from the base, so a base of X/gateway/call/1.5/ becomes X/;
	 * a base without that segment is returned unchanged.
	 */
	public static String getApiRootUrl(Context context)
	{
		return getBaseApiUrl(context).replace("gateway/call/1.5/", "");
	}

	/**
	 * Uses the same environment lookup as getBaseApiUrl but over the upload resources, and only
	 * aws-eu, aws-syd, aws-us, aws-perf and aws-uat are mapped; aws-qa, aws-stage or any other
	 * name keeps base_upload_url.
	 */
	public static String getUploadUrl(Context context)
	{
		if(context == null)
			return "";

		String url = context.getString(R.string.base_upload_url);

		if(context.getResources().getBoolean(R.bool.loopdapp))
		{
			class dbEnvironmentTask {
				public String execute()
				{
					String env = "";
					String eventId = CurrentEvent.getInstance().getEventId();
					if(eventId == null)
					{
						DataRow rw = DatabaseHelper.queryFirst("appcontainer");
						env = rw.getOrDefault("environment", "aws-eu");
					}
					else
					{
						DataRow rw = DatabaseHelper.queryFirst("events", "id", eventId);
						if(rw.hasKey("environment"))
						{
							env = rw.getString("environment");
						}
						else
						{
							DataRow apprw = new DataRow();
							if(rw.hasKey("appid"))
							{
								String appId = rw.getString("appid");
								apprw = DatabaseHelper.queryFirst("app", "id", appId);
							}
							else
							{
								apprw = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
							}

							if(apprw.hasKey("environment"))
							{
								env = apprw.getString("environment");
							}

							if(env == null || env.equals(""))
							{
								env = DatabaseHelper.queryFirst("appcontainer", "tceventid", eventId).getString("environment");

								if( (env == null || env.equals("")) && apprw.hasKey("id") )
								{
									String appId = apprw.getString("id");
									env = DatabaseHelper.queryFirst("appcontainer", "tcappid", appId).getString("environment");
								}
							}
						}
					}

					return env;
				}
			};

			String environment = new dbEnvironmentTask().execute();

			if(environment == null)
			{
				environment = "aws-eu";
			}

			if(environment.equals("aws-eu"))
			{
				url = context.getString(R.string.base_upload_url_eu);
			}
			else if(environment.equals("aws-syd"))
			{
				url = context.getString(R.string.base_upload_url_syd);
			}
			else if(environment.equals("aws-us"))
			{
				url = context.getString(R.string.base_upload_url_us);
			}
			else if(environment.equals("aws-perf"))
			{
				url = context.getString(R.string.base_upload_url_perf);
			}
			else if(environment.equals("aws-uat"))
			{
				url = context.getString(R.string.base_upload_url_uat);
			}
		}
		return url;
	}

	/**
	 * Has no environment switch: it always returns the single global service resource.
	 */
	public static String getGlobalServiceUrl(Context context)
	{
		if(context == null)
			return "";

		return context.getString(R.string.telratix_global_service);
	}

	public static String getGlobalServiceUrl(Context context, String path)
	{
		return joinUrl(getGlobalServiceUrl(context), path);
	}

	/**
	 * Applies the same lookup and the same five mapped names as getUploadUrl, but to the stream
	 * resources; any other name keeps base_stream_url.
	 */
	public static String getStreamUrl(Context context)
	{
		if(context == null)
			return "";

		String url = context.getString(R.string.base_stream_url);

		if(context.getResources().getBoolean(R.bool.loopdapp))
		{
			class dbEnvironmentTask {
				public String execute()
				{
					String env = "";
					String eventId = CurrentEvent.getInstance().getEventId();
					if(eventId == null)
					{
						DataRow rw = DatabaseHelper.queryFirst("appcontainer");
						env = rw.getOrDefault("environment", "aws-eu");
					}
					else
					{
						DataRow rw = DatabaseHelper.queryFirst("events", "id", eventId);
						if(rw.hasKey("environment"))
						{
							env = rw.getString("environment");
						}
						else
						{
							DataRow apprw = new DataRow();
							if(rw.hasKey("appid"))
							{
								String appId = rw.getString("appid");
								apprw = DatabaseHelper.queryFirst("app", "id", appId);
							}
							else
							{
								apprw = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
							}

							if(apprw.hasKey("environment"))
							{
								env = apprw.getString("environment");
							}

							if(env == null || env.equals(""))
							{
								env = DatabaseHelper.queryFirst("appcontainer", "tceventid", eventId).getString("environment");

								if( (env == null || env.equals("")) && apprw.hasKey("id") )
								{
									String appId = apprw.getString("id");
									env = DatabaseHelper.queryFirst("appcontainer", "tcappid", appId).getString("environment");
								}
							}
						}
					}

					return env;
				}
			};

			String environment = new dbEnvironmentTask().execute();

			if(environment == null)
			{
				environment = "aws-eu";
			}

			if(environment.equals("aws-eu"))
			{
				url = context.getString(R.string.base_stream_url_eu);
			}
			else if(environment.equals("aws-syd"))
			{
				url = context.getString(R.string.base_stream_url_syd);
			}
			else if(environment.equals("aws-us"))
			{
				url = context.getString(R.string.base_stream_url_us);
			}
			else if(environment.equals("aws-perf"))
			{
				url = context.getString(R.string.base_stream_url_perf);
			}
			else if(environment.equals("aws-uat"))
			{
				url = context.getString(R.string.base_stream_url_uat);
			}
		}
		return url;
	}

	/**
	 * Joins the path onto the stream base from getStreamUrl, not onto the base returned by the
	 * one-argument getUploadUrl.
	 */
	public static String getUploadUrl(Context context, String path)
	{
		return joinUrl(getStreamUrl(context), path);
	}

	public static String getCookieDomainUrl(Context context)
	{
		if(context == null)
			return "";

		class dbCookieDomainTask {
			public String execute()
			{
				DataRow rw = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
				String domain = rw.getOrDefault("cookiedomain", "");
				return domain;
			}
		};

		String cookiedomain = new dbCookieDomainTask().execute();

		return "https://" + cookiedomain + "/";
	}

	public static String getCookieUrl(Context context, String path)
	{
		return joinUrl(getCookieDomainUrl(context), path);
	}

	// absolute URLs are returned unchanged
	private static String joinUrl(String first, String second)
	{
		if(second.startsWith("http://") || second.startsWith("https://"))
		{
			return second;
		}

		return first + second;
	}

	/**
	 * Only URLs containing the CDN host are rewritten, and every "/original/" segment in them is
	 * replaced; a width of 200 and a height of 100 give "/200x100/". Other URLs are returned
	 * untouched.
	 */
	public static String getResizedImageUrl(String url, int width, int height)
	{
		String cdn = "stream.media-cdn.example";
		if(url.contains(cdn))
		{
			return url.replace("/original/", "/" + width + "x" + height +"/");
		}

		return url;
	}

	/**
	 * The prefix is the push sender id followed by "+".
	 */
	public static String getAuthPrefix()
	{
		return PushUtil.getSenderId() + "+";
	}
}
