/*
 * Stores and reads offer and category rows. Each method opens its own DatabaseManager and closes
 * it in a finally block. An offer row holds the offer id, a use date in epoch milliseconds stored
 * as text, the expiry days, the download URL, and the saved video and image file names.
 * updateOffer either updates the existing row for an offer id, deleting the replaced file when the
 * URL changed, or inserts a new row through insertOffer. Insert and update failures become an
 * HttpException carrying an ErrorCode. The other methods log failures and fall back to values such
 * as 0, an empty map, false or "0".
 */
package app.net;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import constants.DownloadType;
import constants.ErrorCode;
import data.Settings;
import exceptions.HttpException;
import logging.Logger;
import model.AdCampaign;

public abstract class OfferDao
{
	/**
	 * @param context       App context
	 * @param campaignId    offer id
	 * @param maxDays       number of days the offer stays available for use
	 * @param downloadUrl   download url
	 * @param videoFileName video file name to be saved in database
	 * @param imageFileName image file name to be saved in database
	 * @throws HttpException
	 */
	public static long insertOffer(Context context,String campaignId,String maxDays,String downloadUrl,String videoFileName,String imageFileName) throws HttpException
	{
		long id;
		DatabaseManager databaseManager;
		databaseManager=new DatabaseManager(context);
		try
		{
			databaseManager.open();
			// The values follow table 1's columns after sr_no. event_uri keeps its default.
			String[] values={campaignId,Long.toString(System.currentTimeMillis()),maxDays,downloadUrl,videoFileName,imageFileName};
			for (int i=0; i<values.length; i++)
			{
				Logger.error("add To Offer Table : values["+i+"] : "+values[i]);
			}

			// SQLite returns the new row id, or -1 when an insert fails without throwing.
			id=databaseManager.insert("tbl_offer",1,values);
		}
		catch (SQLException se)
		{
			// SQLException maps to the open error code, and any other failure maps to the insert
			// code.
			Logger.logException(se);
			throw new HttpException(ErrorCode.ERROR_DATABASE_OPEN.toString());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new HttpException(ErrorCode.ERROR_OFFER_TABLE_INSERT.toString());
		}
		finally
		{
			databaseManager.close();
		}
		return id;
	}

	/**
	 * @param context      App context
	 * @param campaignId   offer id
	 * @param maxDays      number of days the offer stays available for use
	 * @param downloadUrl  download url
	 * @param fileName     file name to be saved in database
	 * @param downloadType kind of downloaded file
	 * @throws HttpException
	 */
	public static long updateOffer(Context context,String campaignId,String maxDays,String downloadUrl,String fileName,DownloadType downloadType) throws HttpException
	{
		DatabaseManager databaseManager;
		long id=0;
		int rowUpdated=0;
		Cursor cursor=null;

		databaseManager=new DatabaseManager(context);
		try
		{
			databaseManager.open();
			// Only the first matching row is read, though the full count is logged.
			cursor=databaseManager.query("tbl_offer",1,"offer_id=?",new String[]{campaignId},null,null,null);

			if (cursor!=null && cursor.getCount()>0)
			{
				Logger.warn("Offers count: "+cursor.getCount());
				cursor.moveToFirst();

				String downloadUrlDB=cursor.getString(cursor.getColumnIndex("url"));
				// downloadUrl must be non-null. When the URL changes, only the stored file of this
				// download type is deleted, since only its file name is replaced below.
				if (!downloadUrl.equalsIgnoreCase(downloadUrlDB))
				{
					String videoFile=cursor.getString(cursor.getColumnIndex("video_file_name"));
					String imageFile=cursor.getString(cursor.getColumnIndex("image_file_name"));
					// When the URL has changed, only the old file of this download type is
					// deleted. For example, a video download removes the old video file and keeps
					// the image file. Any non-video type is treated as an image.
					if (downloadType==DownloadType.VIDEO_DOWNLOAD && StringUtils.isNotEmpty(videoFile))
					{
						if (FileNames.delete(videoFile))
						{
							Logger.warn("Deleted file: "+videoFile+"for offer id: "+campaignId);
						}
					}
					if (downloadType!=DownloadType.VIDEO_DOWNLOAD && StringUtils.isNotEmpty(imageFile))
					{
						if (FileNames.delete(imageFile))
						{
							Logger.warn("Deleted file: "+imageFile);
						}
					}
				}

				// Every row with this offer id gets a new use_date, URL, expiry days, and the file
				// name for this download type. The other file column is left unchanged.
				if (downloadType==DownloadType.VIDEO_DOWNLOAD)
				{
					rowUpdated=databaseManager.update("tbl_offer",new String[]{"use_date","video_file_name","url","expiry_days"},new String[]{Long.toString(System.currentTimeMillis()),fileName,downloadUrl,maxDays},"offer_id=?",new String[]{campaignId});
				}
				else
				{
					rowUpdated=databaseManager.update("tbl_offer",new String[]{"use_date","image_file_name","url","expiry_days"},new String[]{Long.toString(System.currentTimeMillis()),fileName,downloadUrl,maxDays},"offer_id=?",new String[]{campaignId});
				}
				// On this path the method returns a count of updated rows, not a row id.
				return rowUpdated;
			}

			// No row exists yet, so a new one is inserted with the file name in its type's column
			// and null in the other. insertOffer opens its own DatabaseManager while this one is
			// still open.
			if (downloadType==DownloadType.VIDEO_DOWNLOAD)
			{
				id=OfferDao.insertOffer(context,campaignId,maxDays,downloadUrl,fileName,null);
			}
			else
			{
				id=OfferDao.insertOffer(context,campaignId,maxDays,downloadUrl,null,fileName);
			}
		}
		catch (SQLException se)
		{
			Logger.logException(se);
			throw new HttpException(ErrorCode.ERROR_DATABASE_OPEN.toString());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new HttpException(ErrorCode.ERROR_OFFER_TABLE_UPDATE.toString());
		}
		finally
		{
			if (cursor!=null)
			{
				cursor.close();
			}
			databaseManager.close();
		}
		return id;
	}

	/**
	 * Fetch the use date from database on the basis of the campaign's offer id
	 */
	public static long getUseDate(Context context,AdCampaign adCampaign)
	{
		long useDate;
		DatabaseManager databaseManager;
		databaseManager=new DatabaseManager(context);
		Cursor cursor=null;
		try
		{
			databaseManager.open();
			cursor=databaseManager.query("tbl_offer",1,"offer_id=?",new String[]{String.valueOf(adCampaign.getOfferId())},null,null,null);
			if (cursor!=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				// The use date is read from the first matching row, parsing its text of epoch
				// milliseconds as a long.
				useDate=cursor.getLong(cursor.getColumnIndex("use_date"));
				return useDate;
			}
		}
		catch (Throwable e)
		{
			// Any Throwable, including a NullPointerException from a null campaign, is logged, and
			// the method then returns 0.
			Logger.logError("failed to getCampaignUseDate",e);
		}
		finally
		{
			databaseManager.close();
			if (cursor!=null)
			{
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * fetch category
	 */
	public static ConcurrentHashMap getCategories(Context context)
	{
		DatabaseManager databaseManager=new DatabaseManager(context);
		Cursor cursor=null;
		ConcurrentHashMap<String,String> categories=new ConcurrentHashMap<String, String>();
		try
		{
			databaseManager.open();
			// Reads every category row, with no filter and no ordering.
			cursor=databaseManager.queryColumns("tbl_category",3,null,null);

			if (cursor!=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				do
				{
					// A later row with the same pkg overwrites an earlier one. A null pkg or
					// category makes ConcurrentHashMap.put throw, which ends the loop and keeps
					// the rows read so far.
					categories.put(cursor.getString(cursor.getColumnIndex("pkg")),cursor.getString(cursor.getColumnIndex("category")));
				} while (cursor.moveToNext());
			}
		}
		catch (Throwable e)
		{
			Logger.warn("Could not fetch data from category table");
			Logger.logException(e);
		}
		finally
		{
			if (cursor!=null)
			{
				cursor.close();
			}
			databaseManager.close();
		}
		return categories;
	}

	/**
	 * insert category
	 */
	public static boolean saveCategories(Context context,Map<String,String> categories)
	{
		DatabaseManager databaseManager=new DatabaseManager(context);

		try
		{
			databaseManager.open();
			// An empty where clause deletes every row, so the table is replaced rather than
			// merged. delete returns true only when at least one row was removed.
			if (databaseManager.delete("tbl_category","",null))
			{
				Logger.info("Deleted successfully category table");
			}
			// If this throws, false is returned and the earlier delete stays applied.
			databaseManager.insertCategories(categories);
		}
		catch (Throwable e)
		{
			Logger.warn("Could not insert data to category table");
			Logger.logException(e);
			return false;
		}
		finally
		{
			databaseManager.close();
		}
		return true;
	}

	/**
	 * fetch offer ids
	 */
	public static String getOfferIds(Context context)
	{
		StringBuilder builder=new StringBuilder();
		DatabaseManager databaseManager=new DatabaseManager(context);
		Cursor cursor=null;
		try
		{
			databaseManager.open();
			// Ordering by use_date compares the stored text.
			cursor=databaseManager.queryColumns("tbl_offer",1,null,"use_date");
			if (cursor!=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				do
				{
					builder.append(cursor.getString(cursor.getColumnIndex("offer_id")));
					builder.append(",");
				} while (cursor.moveToNext());
				// This removes the trailing comma, so rows "a" and "b" give "a,b".
				builder.deleteCharAt(builder.length()-1);
			}
		}
		catch (SQLException e)
		{
			Logger.logException(e);
			Logger.warn(ErrorCode.ERROR_DATABASE_OPEN.toString());
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		finally
		{
			if (cursor!=null)
			{
				cursor.close();
			}
			databaseManager.close();
		}

		// An empty result, whether from no rows or from a failure, becomes "0".
		if (!StringUtils.isNotEmpty(builder.toString()))
		{
			builder.append("0");
		}
		return builder.toString();
	}

	/**
	 * Update the use date of the offer having the campaign's url
	 */
	public static void updateUseDate(Context context,AdCampaign adCampaign)
	{
		String downloadUrl;
		DatabaseManager databaseManager;

		databaseManager=new DatabaseManager(context);
		try
		{
			databaseManager.open();
			downloadUrl=adCampaign.getUrl();
			// Rows are matched by the trimmed campaign URL, not by offer id. A null URL throws
			// inside the try and is only logged.
			databaseManager.update("tbl_offer",new String[]{"use_date"},new String[]{Long.toString(System.currentTimeMillis())},"url=?",new String[]{downloadUrl.trim()});
		}
		catch (Exception e)
		{
			Logger.logError("failed to update offer table",e);
		}
		finally
		{
			databaseManager.close();
		}
	}

	/**
	 * Set the expiry days of all offers from the settings
	 *
	 * @param context App context
	 */
	public static void updateExpiryDays(Context context)
	{
		DatabaseManager databaseManager;

		try
		{
			databaseManager=new DatabaseManager(context);
			try
			{
				databaseManager.open();
				String maxDays=Integer.toString(Settings.getInstance(context).getExpiryDays());
				// A null where clause applies the expiry days from Settings to every offer row.
				databaseManager.update("tbl_offer",new String[]{"expiry_days"},new String[]{maxDays},null,null);
			}
			catch (Exception e)
			{
				Logger.logError("failed to update offer table",e);
			}
			finally
			{
				databaseManager.close();
			}
		}
		catch (Exception e)
		{
			Logger.logError("failed to update offer table",e);
		}
	}
}
