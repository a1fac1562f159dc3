/*
 * Chooses one of six theme styles from whether an action bar is wanted and from the "pref_theme_3"
 * preference, then applies it to a context. The set methods must run before views are inflated, as
 * SharingActivity does before super.onCreate. The other helpers draw the wallpaper behind a view
 * and set the status bar colour or translucency on API 21 and above.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

////////////////////////////////////////
public class ThemeSetter
////////////////////////////////////////
{

	///////////////////////////////////////////////
	public static void setTheme(Context context)
	///////////////////////////////////////////////
	{
		context.setTheme(

				getTheme(context, false, false));
	}
	
	//////////////////////////////////////////////////////////////
	public static void setThemeWithActionbar(Context context)
	//////////////////////////////////////////////////////////////
	{
		context.setTheme(

				getTheme(context, true, false));
	}

	///////////////////////////////////////////////////////////////////////////////
	public static void setThemeWithActionbarWithoutWallpaper(Context context)
	///////////////////////////////////////////////////////////////////////////////
	{		
		context.setTheme(

				getTheme(context, true, true));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	public static int getTheme(Context context, boolean actionbar, boolean withoutwallpaper)
	///////////////////////////////////////////////////////////////////////////////////////////////
	{
		// Wallpaper takes priority over light or dark, and withoutwallpaper turns it off. With the
		// preference "0" and an action bar, the result is Transparent_ActionBar. If
		// withoutwallpaper is true, light is false because "0" is not "15", so the result is
		// Dark_ActionBar.
		boolean light=ThemeSetter.isLightTheme(context);
		boolean wallpaper=ThemeSetter.useWallpaper(context);
		if (withoutwallpaper) wallpaper=false;		
		if (actionbar)
		{
			if (wallpaper) return R.style.Base_Theme_Transparent_ActionBar;
			if (light) return R.style.Base_Theme_Light_Actionbar; 
			else return R.style.Base_Theme_Dark_ActionBar;
		}
		else
		{
			if (wallpaper) return R.style.Base_Theme_Transparent;
			if (light) return R.style.Base_Theme_Light;
			else return R.style.Base_Theme_Dark;
		}
	}
	
	/////////////////////////////////////////////////
	public static boolean isLightTheme(Context context)
	/////////////////////////////////////////////////
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// With no preferences, both this and useWallpaper return true, so getTheme picks a
		// transparent style unless wallpaper is turned off.
		if (settings==null) return true;
		// A missing key reads as "15", which gives the light theme and no wallpaper.
		String theme=settings.getString("pref_theme_3", "15");
		if (theme.equals("15")) return true;
		return false;
	}

	/////////////////////////////////////////////////
	public static boolean useWallpaper(Context context)
	/////////////////////////////////////////////////
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings==null) return true;
		String theme=settings.getString("pref_theme_3", "15");
		// Only "0" selects the wallpaper; any value other than "15" and "0" gives the dark theme
		// with no wallpaper.
		if (theme.equals("0")) return true;
		return false;
	}

	/////////////////////////////////////////////////////////////////
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static void setBackground(Context context,View view)
	/////////////////////////////////////////////////////////////////
	{
		if (ThemeSetter.useWallpaper(context))
		{
			Drawable d=WallpaperManager.getInstance(context).getDrawable();
			// setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) view.setBackground(d);
			else view.setBackgroundDrawable(d);
		}
	}

	
	///////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	static void setStatusBarColor(Activity activity, int color) 
	///////////////////////////////////////////////////////////////
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			Window window = activity.getWindow();
			// Drawing the system bar background and clearing translucency are both needed for the
			// colour to show; the bar gets a darker shade of the given colour.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Util.getDarkerColor(color));
		}
	}
	
	///////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	static void setStatusBarTrans(Activity activity) 
	///////////////////////////////////////////////////////////////
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The status bar becomes translucent, so content shows through it.
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	
	//////////////////////////////////////////////////////////////////
	public static void setUpActionBar(ActionBar actionBar, Context context)
	//////////////////////////////////////////////////////////////////
	{
	}

	//////////////////////////////////////////////////////////////////////
	static void handleRounded(Context context, View view)
	//////////////////////////////////////////////////////////////////////
	{
	}
}
