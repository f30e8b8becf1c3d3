/*
 * Handles the two alarm broadcasts that the service schedules, and reports any start failure in a
 * long toast. The restart broadcast starts the service again with id 2. The daily broadcast does
 * the same, then reads the byte at offset 5 of calendartype.bin and may also start a service in
 * one of two other packages.
 */
package com.selvodex.sbci;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.io.InputStream;

public class StatusBarCalendarIconReceiver extends BroadcastReceiver 
{	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		// Both actions send id 2, which onStartCommand treats as a plain refresh because it is
		// neither -1 (ignored) nor 1 (stop). From API 26 a start from the background must use
		// startForegroundService.
		if(action.equals("com.selvodex.sbci.RESTART_ALARM"))
		{
			Intent srvIntent = new Intent(context, StatusBarCalendarIconService.class);
			srvIntent.putExtra("id", 2);
			try
			{
				if(Build.VERSION.SDK_INT >= 26)
				{
					context.startForegroundService(srvIntent);
				}
				else
				{
					context.startService(srvIntent);
				}
			}
			catch(Exception e)
			{
				Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else if(action.equals("com.selvodex.sbci.DAY_ALARM"))
		{
			Intent srvIntent = new Intent(context, StatusBarCalendarIconService.class);
			srvIntent.putExtra("id", 2);
			try
			{
				if(Build.VERSION.SDK_INT >= 26)
				{
					context.startForegroundService(srvIntent);
				}
				else
				{
					context.startService(srvIntent);
				}
			}
			catch(Exception e)
			{
				Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}

			Intent clsIntent = new Intent();
			int calendarType = -1;
			
			try
			{
				// Offset 5 is the byte that SetIcon skips over. read() returns -1 at end of file,
				// and a missing asset leaves calendarType at -1, so both cases end in the return
				// below.
				InputStream is=context.getAssets().open("calendartype.bin");
				is.skip(5);
				calendarType = is.read();
				is.close();
			}
			catch(Exception e)
			{
			}

			// Only values 0 and 1 pick a target, and any other value starts nothing more.
			if(calendarType == 0)
			{
				clsIntent.setClassName("com.selvodex.sbc", "com.selvodex.sbc.StatusBarCalendarService");
			}
			else if(calendarType == 1)
			{
				clsIntent.setClassName("com.selvodex.sbcd", "com.selvodex.sbcd.StatusBarCalendarService");
			}
			else
			{
				return;
			}
			try
			{
				if(Build.VERSION.SDK_INT >= 26)
				{
					context.startForegroundService(clsIntent);
				}
				else
				{
					context.startService(clsIntent);
				}
			}
			catch(Exception e)
			{
				Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
