/*
 * Routes an incoming deep link whose scheme is "kangado" or "kango" to an app screen chosen by the
 * URI host, then finishes itself. Hosts are matched ignoring case. Some hosts add extras to the
 * target intent, and "task", "groupdetail" and "profile" also parse a numeric id from the path.
 * Several hosts record a pending action code in KangoUtils and then open SplashActivity instead of
 * a screen of their own. An unknown host falls back to MainActivity. A missing URI, another
 * scheme, a null host or an id that does not parse starts nothing.
 */
package com.jalnedex.kangado.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnedex.kangado.a.util.GenericFragmentActivity;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.SplashActivity;

public class KangaDoUriActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Intent redirectIntent = null;
		
		if(intent != null)
		{
			Uri uri = intent.getData();
			
			// compareToIgnoreCase returns 0 only for strings equal apart from case, so "KANGO" is
			// accepted as well as "kango".
			if((uri != null) && 
				((uri.getScheme().compareToIgnoreCase("kangado") == 0) ||
				(uri.getScheme().compareToIgnoreCase("kango") == 0) ))
			{
				String host = uri.getHost();
				if(host != null)
				{
					if(host.compareToIgnoreCase("connect") == 0)
					{
						redirectIntent = new Intent(this, GenericFragmentActivity.class);
						redirectIntent.putExtra("type", "connect");
					}
					else if(host.compareToIgnoreCase("invite") == 0)
					{
						redirectIntent = new Intent(this, InviteActivity.class);
					}
					else if(host.compareToIgnoreCase("task") == 0)
					{
						// A path of "/42" loses its leading slash, parses to 42L and is passed as
						// task_id. An empty path, a null path or a value such as "/abc" throws
						// inside the try block, so no intent is built.
						String path = uri.getPath();
						long taskId;
						try
						{
							if(path.charAt(0) == '/')
								path = path.substring(1);
							KangoUtils.onStub("KangaDoUriActivity - path:" + path);
							taskId = Long.valueOf(path);
							redirectIntent = new Intent(this, RequestViewActivity.class);
							redirectIntent.putExtra("task_id", taskId);
						}
						catch (Exception e)
						{
						}
					}
					else if(host.compareToIgnoreCase("preference") == 0)
					{
						redirectIntent = new Intent(this, SettingsActivity.class);
					}
					else if(host.compareToIgnoreCase("carpool") == 0)
					{
						// carpool and paidride both use request type "R", and paidride adds
						// post_to_paid. The childcare, paidcare and playdate hosts below do the
						// same with type "C".
						redirectIntent = new Intent(this, RequestActivity.class);
						redirectIntent.putExtra("type", "R");
					}
					else if(host.compareToIgnoreCase("paidride") == 0)
					{
						redirectIntent = new Intent(this, RequestActivity.class);
						redirectIntent.putExtra("type", "R");
						redirectIntent.putExtra("post_to_paid", true);
					}
					else if(host.compareToIgnoreCase("childcare") == 0)
					{
						redirectIntent = new Intent(this, RequestActivity.class);
						redirectIntent.putExtra("type", "C");
					}
					else if(host.compareToIgnoreCase("paidcare") == 0)
					{
						redirectIntent = new Intent(this, RequestActivity.class);
						redirectIntent.putExtra("type", "C");
						redirectIntent.putExtra("post_to_paid", true);
					}
					else if(host.compareToIgnoreCase("playdate") == 0)
					{
						redirectIntent = new Intent(this, RequestActivity.class);
						redirectIntent.putExtra("type", "C");
					}
					else if(host.compareToIgnoreCase("home") == 0)
					{
						// The pending action code is stored before SplashActivity is started, so
						// the value is already set when that screen is created.
						KangoUtils.setPendingAction(0);
						redirectIntent = new Intent(this, SplashActivity.class);
					}
					else if((host.compareToIgnoreCase("feed") == 0) ||
						(host.compareToIgnoreCase("request") == 0))
					{
						KangoUtils.setPendingAction(1);
						redirectIntent = new Intent(this, SplashActivity.class);
					}
					else if(host.compareToIgnoreCase("chat") == 0)
					{
						KangoUtils.setPendingAction(2);
						redirectIntent = new Intent(this, SplashActivity.class);
					}
					else if(host.compareToIgnoreCase("myschedule") == 0)
					{
						KangoUtils.setPendingAction(3);
						redirectIntent = new Intent(this, SplashActivity.class);
					}
					else if(host.compareToIgnoreCase("me") == 0)
					{
						KangoUtils.setPendingAction(4);
						redirectIntent = new Intent(this, SplashActivity.class);
					}
					else if((host.compareToIgnoreCase("offer") == 0) || 
						(host.compareToIgnoreCase("help") == 0))
					{
						// these hosts open no screen
					}
					else if(host.compareToIgnoreCase("nearby") == 0)
					{
						redirectIntent = new Intent(this, NearbyGroupActivity.class);
					}
					else if(host.compareToIgnoreCase("groupdetail") == 0)
					{
						// Parsed the same way as the task id: strip one leading slash, then
						// Long.valueOf, and on any exception no screen is opened.
						long groupId = 0;
						String path = uri.getPath();
						try
						{
							if(path.charAt(0) == '/')
								path = path.substring(1);
							groupId = Long.valueOf(path);
							redirectIntent = new Intent(this, NearbyGroupDetailActivity.class);
							redirectIntent.putExtra("group_id", groupId);
						}
						catch (Exception e)
						{
						}
					}
					else if(host.compareToIgnoreCase("profile") == 0)
					{
						long userId = 0;
						String path = uri.getPath();
						try
						{
							if(path.charAt(0) == '/')
								path = path.substring(1);
							userId = Long.valueOf(path);
							redirectIntent = new Intent(this, ProfileActivity.class);
							redirectIntent.putExtra("user_id", userId);
						}
						catch (Exception e)
						{
						}
					}
					else if(host.compareToIgnoreCase("paid") == 0)
					{
						redirectIntent = new Intent(this, PaidServicesActivity.class);
					}
					else
					{
						// Any host not listed above opens MainActivity rather than doing nothing.
						redirectIntent = new Intent(this, MainActivity.class);
					}
				}
			}
		}
		// A null redirectIntent means the link matched nothing that opens a screen, so no activity
		// is started.
		if(redirectIntent != null)
			startActivity(redirectIntent);
		
		KangoUtils.ignoreString("KangaDoUriActivity - " + intent.toString());
		
		// Finishing here keeps this routing activity off the back stack, whether or not a target
		// was started.
		finish();
	}
}
