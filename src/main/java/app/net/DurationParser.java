package app.net;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.text.TextUtils;
import android.util.Log;

/**
 * This class serves as a utility for this package.
 */
public abstract class DurationParser
{
	/**
	 * Return number of seconds from a time duration
	 *
	 * @param duration time duration string
	 *
	 * @return number of seconds as long
	 */
	public static long parseDurationSeconds(String duration)
	{
		try
		{
			if(!TextUtils.isEmpty(duration))
			{
				// "HH" is a 24-hour field read back through Calendar.HOUR_OF_DAY. "01:02:03" gives
				// 3723, and "12:00:05" gives 43205.
				Date date=new SimpleDateFormat("HH:mm:ss",Locale.US).parse(duration);
				Calendar cal=Calendar.getInstance();
				cal.setTime(date);
				return (cal.get(Calendar.HOUR_OF_DAY)*3600)+(cal.get(Calendar.MINUTE)*60)+(cal.get(Calendar.SECOND));
			}
		}
		catch (Exception e)
		{
			Log.e("DurationParser", "Could not format duration",e);
		}
		// Null, empty or unparsable input yields 0.
		return 0L;
	}

}
