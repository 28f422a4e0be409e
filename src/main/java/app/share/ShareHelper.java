/*
 * Turns string commands (mail-style uris, sms uris, urls and event JSON) into Android intents for
 * sharing, dialing, messaging, browsing, media playback, camera capture and calendar inserts. It
 * also saves remote images into a pictures folder. sendMail, openShareChooser and openWhatsApp
 * parse their query into the shared mutable fields, optionally download an http attachment with
 * FileDownloadTask, and then call shareContent, which builds the send intent via buildShareIntent.
 * Activities started here go through startActivityForResult with request code 100 when the context
 * is a TellalinAdActivity, and through startActivity otherwise.
 */
package app.share;

import app.http.FileDownloadTask;
import app.net.CalendarHelper;
import app.net.ErrorTracker;
import app.net.FileNames;
import app.net.HttpUtils;
import util.Permissions;
import app.net.SdkUtils;
import util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tellalin.sdk.TellalinAdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calendar.CalendarEvent;
import logging.Logger;
import org.json.JSONObject;

public class ShareHelper {
   /**
    * Used for system services, starting activities, media scans and messages; its runtime type
    * decides how each activity is launched.
    */
   public final Context context;
   /**
    * Filled by sendMail, openShareChooser and openWhatsApp and read back in the download
    * callbacks. Nothing in this class clears them, so a subject, body or file from an earlier call
    * is reused when a later uri omits that parameter.
    */
   public String recipient = "";
   public String subject = "";
   public String bodyText = "";
   public String filePath = "";
   /**
    * Set only by openWhatsApp and passed on to shareContent only by openWhatsApp; once set it
    * keeps its value.
    */
   public String packageName = "";

   public ShareHelper(Context context) {
      this.context = context;
   }

   /**
    * The intent uses ACTION_SEND. A non-empty mailTo makes it an email of type message/rfc822
    * whose recipient is the text between the first colon and the next one, so "mailto:someone"
    * gives "someone"; a mailTo with no colon gives an empty address. Without mailTo the type is
    * text/plain. A non-empty targetPackage restricts the intent to that app.
    */
   public final Intent buildShareIntent(String mailTo, String mailSubject, String text, String targetPackage) {
      Intent intent = new Intent("android.intent.action.SEND");
      String type;
      if(SdkUtils.isValidString(mailTo)) {
         String address;
         if(mailTo.contains(":")) {
            address = mailTo.split(":")[1];
         } else {
            address = "";
         }

         intent.putExtra("android.intent.extra.EMAIL", new String[]{address});
         type = "message/rfc822";
      } else {
         type = "text/plain";
      }

      intent.setType(type);
      intent.putExtra("android.intent.extra.SUBJECT", mailSubject);
      intent.putExtra("android.intent.extra.TEXT", text);
      if(SdkUtils.isValidString(targetPackage)) {
         intent.setPackage(targetPackage);
      }

      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return intent;
   }

   /**
    * Returns true only after a DIAL intent was started, which needs a number with text and a
    * device reporting a phone type. The number goes to Uri.parse unchanged, so any scheme prefix
    * must already be part of it. There is no try block here, so an exception from startActivity
    * reaches the caller.
    */
   public final boolean dialNumber(String number) {
      if(!Utils.hasText(number)) {
         return false;
      } else {
         TelephonyManager telephony = (TelephonyManager)this.context.getSystemService("phone");
         boolean dialed = false;
         // getSystemService can return null; then nothing is dialed and false is returned.
         if(telephony != null) {
            int phoneType = telephony.getPhoneType();
            // PHONE_TYPE_NONE means a device without a telephony radio.
            if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {
               Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(number));
               // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
               // an Activity.
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               if(this.context instanceof TellalinAdActivity) {
                  ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
               } else {
                  this.context.startActivity(intent);
               }

               dialed = true;
            }
         }

         return dialed;
      }
   }

   /**
    * Returns the subfolder of the public Pictures directory, creating it if needed. It returns
    * null, and logs the reason as a warning, when external storage is not mounted read/write or
    * the folder can neither be made nor found.
    */
   public final File getPictureDirectory() {
      boolean mounted = "mounted".equals(Environment.getExternalStorageState());
      String message;
      if(mounted) {
         File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AcmeMedia");
         // mkdirs returns false for a folder that already exists, so exists() is checked as well.
         if(directory.mkdirs() || directory.exists()) {
            return directory;
         }

         message = "Failed to create camera directory";
      } else {
         message = "External storage is not mounted READ/WRITE.";
      }

      Logger.warn(message);
      return null;
   }

   /**
    * Downloads url on the calling thread into a timestamped png in the picture folder, then asks
    * the media scanner to index the file; savePictureInBackground is the caller that runs it on a
    * new thread.
    */
   public final void saveImage(final String url) {
      // Gives names like img<yyyy-MM-dd-HHmmss>.png, so two saves within the same second target
      // the same file.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
      StringBuilder pathBuilder = new StringBuilder();
      // A null directory is appended as the text "null", which gives a relative path such as
      // "null/img...png"; opening that file then throws into the catch below.
      pathBuilder.append(this.getPictureDirectory());
      pathBuilder.append("/img");
      pathBuilder.append(format.format(new Date()));
      pathBuilder.append(".png");
      String path = pathBuilder.toString();
      Logger.debug("Saving image into: " + path);

      try {
         File file = new File(path);
         // Opening the url or creating the output file throws before copyStream runs, and that
         // exception reaches the catch below.
         this.copyStream(FirebasePerfUrlConnection.openStream(new URL(url)), new FileOutputStream(file));
         // The callback runs once indexing finishes, and only then is "Picture Saved !" shown; the
         // log on the next line runs before it.
         MediaScannerConnection.scanFile(this.context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
               Logger.debug("File saves successfully to " + scannedPath + ":" + uri);
               ErrorTracker.showMessage(ShareHelper.this.context, "Picture Saved !");
            }
         });
         Logger.debug("Saved image successfully");
      } catch (Throwable e) {
         ErrorTracker.showMessage(this.context, "Failed to save picture ! " + e.getMessage());
         Logger.error("Not able to save image due to invalid URL: ", e);
      }
   }

   /**
    * Parses a uri like "mailto:someone?subject=Hi&body=Text&file=..." into recipient, subject,
    * bodyText and filePath, each URL-decoded as UTF-8 (so "+" becomes a space), then shares them.
    * It returns false for empty input or any exception, and true once the share is started or the
    * download begun.
    */
   public boolean sendMail(String mailUri) {
      if(!Utils.hasText(mailUri)) {
         return false;
      } else {
         try {
            // The recipient is everything before the first "?", still with its scheme;
            // buildShareIntent later strips that scheme. Only the text between the first and
            // second "?" is read as the query.
            String[] parts = mailUri.split("\\?");
            if(parts.length > 0) {
               this.recipient = URLDecoder.decode(parts[0].trim(), "UTF-8");
               if(parts.length > 1) {
                  String query = parts[1].trim();
                  if(SdkUtils.isValidString(query)) {
                     String[] params = query.split("&");
                     if(params.length > 0) {
                        int count = params.length;

                        for(int index = 0; index < count; ++index) {
                           String param = params[index];
                           // The value is everything after the first occurrence of the key; 8 and
                           // 5 are the lengths of "subject=" and of "body=" or "file=". For
                           // example, "subject=Hi%21" has its key at index 0, so substring(8) is
                           // "Hi%21", which decodes to "Hi!".
                           if(param.contains("subject=")) {
                              int subjectStart = param.indexOf("subject=");
                              this.subject = URLDecoder.decode(param.substring(8 + subjectStart), "UTF-8");
                           }

                           if(param.contains("body=")) {
                              int bodyStart = param.indexOf("body=");
                              this.bodyText = URLDecoder.decode(param.substring(5 + bodyStart), "UTF-8");
                           }

                           if(param.contains("file=")) {
                              int fileStart = param.indexOf("file=");
                              this.filePath = URLDecoder.decode(param.substring(5 + fileStart), "UTF-8");
                           }
                        }
                     }
                  }
               }
            }

            // Only a file value that HttpUtils.isHttpUrl accepts is downloaded; the share then
            // waits for the download. Any other file value is dropped, and the mail is shared
            // without an attachment.
            if(SdkUtils.isValidString(this.filePath) && HttpUtils.isHttpUrl(this.filePath)) {
               String fileName = FileNames.fileNameFor(this.filePath, "ACME");
               (new FileDownloadTask(this.context, this.filePath, fileName, FileNames.downloadDirectory(), new FileDownloadTask.DownloadListener<String>() {
                  @Override
                  public void onFailure(String error) {
                     Logger.debug("Failed to download attachment" + error);
                     // The fields are read when the callback runs, not when the download started,
                     // so a parse by another call in between changes what is shared. On failure
                     // the mail still goes out, without an attachment.
                     ShareHelper.this.shareContent(ShareHelper.this.recipient, ShareHelper.this.subject, ShareHelper.this.bodyText, null, null);
                  }

                  @Override
                  public void onProgress(double progress) {
                  }

                  @Override
                  public void onSuccess(String downloadedPath) {
                     ShareHelper.this.shareContent(ShareHelper.this.recipient, ShareHelper.this.subject, ShareHelper.this.bodyText, downloadedPath, null);
                  }
               })).start();
            } else {
               this.shareContent(this.recipient, this.subject, this.bodyText, null, null);
            }

            return true;
         } catch (Throwable e) {
            Logger.error("Send Mail Failed", e);
            return false;
         }
      }
   }

   /**
    * Adds an event described by a JSON string; the JSON "description" becomes the title and
    * "summary" becomes the description. With WRITE_CALENDAR granted, it builds a CalendarEvent for
    * CalendarHelper; otherwise it opens a calendar insert screen with the times as epoch millis.
    */
   public void addCalendarEvent(String eventJson) {
      if(Utils.hasText(eventJson)) {
         try {
            // Removes every backslash and unquotes embedded objects, so {\"start\":\"...\"}
            // becomes {"start":"..."} and a JSON object sent as a quoted string parses directly.
            // This also removes backslashes inside values.
            String cleanedJson = eventJson.replace("\\", "").replace("\"{", "{").replace("}\"", "}");
            JSONObject event = new JSONObject(cleanedJson);
            String title = event.optString("description", "Untitled");
            String location = event.optString("location", "unknown");
            String description = event.optString("summary");
            if(Permissions.checkPermission(this.context, "android.permission.WRITE_CALENDAR")) {
               String start = event.optString("start", "").trim();
               String end = event.optString("end", "").trim();
               // For a start such as "<day>T10:30:00+02:00", the split gives "<day>" and
               // "10:30:00+02:00". A value without "T" throws at index 1, and the outer catch
               // reports it as a failed save.
               String[] startParts = start.split("T");
               String[] endParts = end.split("T");
               String startDate = startParts[0];
               String endDate = endParts[0];
               // Splitting on either sign keeps only the clock time, "10:30:00"; the offset is
               // read separately.
               String[] startTimeParts = startParts[1].split("[-+]");
               String[] endTimeParts = endParts[1].split("[-+]");
               TimeZone defaultZone = TimeZone.getDefault();
               // a zone offset after the start time overrides the default zone
               Matcher offsetMatcher = Pattern.compile("[-+]").matcher(startParts[1]);
               // The zone comes from the start value only, so the end time is read in the same
               // zone. An offset of "+02:00" gives "GMT+02:00", and TimeZone falls back to GMT for
               // ids it cannot parse.
               TimeZone zone = offsetMatcher.find() ? TimeZone.getTimeZone("GMT" + startParts[1].substring(offsetMatcher.start())) : defaultZone;
               // For example, start becomes "<day> 10:30:00".
               String startDateTime = startDate + " " + startTimeParts[0];
               String endDateTime = endDate + " " + endTimeParts[0];
               CalendarEvent calendarEvent = new CalendarEvent();
               calendarEvent.setTitle(title);
               calendarEvent.setDescription(description);
               calendarEvent.setRecurrence("");
               calendarEvent.setReminder("");
               calendarEvent.setStart(startDateTime);
               calendarEvent.setEnd(endDateTime);
               calendarEvent.setLocation(location);
               calendarEvent.setTimeZone(zone);
               CalendarHelper.addEvent(this.context, calendarEvent);
               // Returning here skips the insert-intent path below.
               return;
            }

            // Z accepts an offset such as +0200, which is why the colon is removed first.
            // "<day>T10:30:00+0200" fails the first pattern at the ":00" after the minutes and
            // parses with the second. A value neither pattern parses leaves its time at 0.
            String[] patterns = {"yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
            // getString throws when "start" is missing, which ends in the failure message; an
            // absent "end" is empty and skipped.
            String[] dates = {event.getString("start"), event.optString("end")};
            long endTime = 0L;
            long beginTime = 0L;
            // i is 0 for start and 1 for end; each attempt either stores the time and breaks, or
            // moves on to the next pattern.
            for(int i = 0; i < 2; ++i) {
               if(!TextUtils.isEmpty(dates[i])) {
                  // drop the colon of the zone offset so that the Z pattern accepts it
                  dates[i] = dates[i].replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
                  int patternIndex = 0;
                  while(patternIndex < 2) {
                     String pattern = patterns[patternIndex];
                     try {
                        DateFormat format = new SimpleDateFormat(pattern);
                        if(i == 0) {
                           beginTime = format.parse(dates[i]).getTime();
                           break;
                        }

                        endTime = format.parse(dates[i]).getTime();
                        break;
                     } catch (Throwable e) {
                        // Each failed pattern is logged, so a value with seconds logs one error
                        // before it parses.
                        Logger.printError(e);
                        ++patternIndex;
                     }
                  }
               }
            }

            // The extras are the CalendarContract names for title, description, location and the
            // begin and end times; a time left at 0 is not added.
            Intent intent = new Intent("android.intent.action.INSERT").setType("vnd.android.cursor.item/event");
            intent.putExtra("title", title);
            intent.putExtra("description", description);
            intent.putExtra("eventLocation", location);
            if(beginTime > 0L) {
               intent.putExtra("beginTime", beginTime);
            }

            if(endTime > 0L) {
               intent.putExtra("endTime", endTime);
            }

            if(this.context instanceof TellalinAdActivity) {
               ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
            } else {
               this.context.startActivity(intent);
            }
         } catch (Throwable e) {
            // Reached for malformed JSON, a missing start or "T", or no activity to handle the
            // intent.
            ErrorTracker.showMessage(this.context, "Failed to save event ! ");
         }
      }
   }

   /**
    * Copies in 1 KB chunks until read returns -1, then closes both streams; failures are logged,
    * not rethrown.
    */
   public final void copyStream(InputStream input, OutputStream output) {
      try {
         byte[] buffer = new byte[1024];
         while(true) {
            int read = input.read(buffer, 0, 1024);
            // Returning here still runs the finally block, which is where both streams are closed.
            if(read == -1) {
               return;
            }

            output.write(buffer, 0, read);
         }
      } catch (Throwable e) {
         Logger.error("Error saving picture: ", e);
      } finally {
         try {
            // If closing output throws, input.close is skipped and only the error is logged.
            output.close();
            input.close();
         } catch (Throwable e) {
            Logger.error("Error saving picture: ", e);
         }
      }
   }

   /**
    * Starts ACTION_VIEW only when some app resolves it. Returns true once started, and false for
    * empty text, no handler or an exception.
    */
   public boolean openBrowser(String url) {
      if(!Utils.hasText(url)) {
         return false;
      } else {
         try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            if(intent.resolveActivity(this.context.getPackageManager()) != null) {
               if(this.context instanceof TellalinAdActivity) {
                  ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
               } else {
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  this.context.startActivity(intent);
               }

               return true;
            }

            Logger.warn("Could not start Browser with : " + url);
            return false;
         } catch (Throwable e) {
            Logger.printError(e);
            return false;
         }
      }
   }

   public void openCamera() {
      try {
         // No output uri is supplied, and any failure, such as having no capture app, is only
         // logged.
         Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         if(this.context instanceof TellalinAdActivity) {
            ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
            return;
         }

         this.context.startActivity(intent);
      } catch (Throwable e) {
         Logger.printError(e);
      }
   }

   /**
    * Parsed with URI_INTENT_SCHEME, so intent: uris are accepted. The fallback url is tried only
    * when parsing or launching throws; an intent that no app resolves returns false without it.
    */
   public boolean openHtmlCardAction(String intentUri, String fallbackUrl) {
      if(!SdkUtils.isValidString(intentUri)) {
         return false;
      } else {
         try {
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            if(intent != null) {
               // Adding BROWSABLE and clearing component and selector keeps a parsed intent: uri
               // from naming a specific component, so it resolves only to activities that accept
               // browsable intents.
               intent.addCategory("android.intent.category.BROWSABLE");
               intent.setComponent(null);
               intent.setSelector(null);
            }

            if(intent == null || intent.resolveActivity(this.context.getPackageManager()) == null) {
               Logger.info("Invalid html card action!");
               return false;
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(this.context instanceof TellalinAdActivity) {
               ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
            } else {
               this.context.startActivity(intent);
            }
         } catch (Throwable e) {
            Logger.printError(e);
            // The fallback opens as a plain ACTION_VIEW of fallbackUrl, without any check that an
            // app resolves it.
            if(!SdkUtils.isValidString(fallbackUrl)) {
               Logger.warn("HTML card fallback URL is empty");
               return false;
            }

            Logger.info("HTML card fallback URL is: " + fallbackUrl);

            try {
               Intent fallbackIntent = new Intent("android.intent.action.VIEW");
               fallbackIntent.setData(Uri.parse(fallbackUrl));
               fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               if(this.context instanceof TellalinAdActivity) {
                  ((TellalinAdActivity)this.context).startActivityForResult(fallbackIntent, 100);
               } else {
                  this.context.startActivity(fallbackIntent);
               }
            } catch (Throwable fallbackError) {
               Logger.info("html card Could not start Activity for " + fallbackUrl);
               return false;
            }
         }

         // Reached after a normal launch or after a successful fallback launch.
         return true;
      }
   }

   /**
    * Reads body and file from the query of a uri like "<scheme>:body=Hi&file=..." and shares them
    * with no recipient or subject. It returns true once the share is started or the download
    * begun.
    */
   public boolean openShareChooser(String shareUri) {
      if(!Utils.hasText(shareUri)) {
         return false;
      } else {
         try {
            // Only the text between the first and second colon is read, so a colon inside a value,
            // such as in a file url, must be encoded as %3A.
            String[] parts = shareUri.split(":");
            if(parts.length > 0) {
               // A uri without a colon has no element 1; the exception ends in the catch, which
               // returns false.
               String query = parts[1].trim();
               if(SdkUtils.isValidString(query)) {
                  String[] params = query.split("&");
                  if(params.length > 0) {
                     for(String param : params) {
                        if(param.contains("body=")) {
                           this.bodyText = URLDecoder.decode(param.substring(param.indexOf("body=") + 5), "UTF-8");
                        }

                        if(param.contains("file=")) {
                           this.filePath = URLDecoder.decode(param.substring(param.indexOf("file=") + 5), "UTF-8");
                        }
                     }
                  }
               }
            }

            if(SdkUtils.isValidString(this.filePath) && HttpUtils.isHttpUrl(this.filePath)) {
               String fileName = FileNames.fileNameFor(this.filePath, "ACME");
               (new FileDownloadTask(this.context, this.filePath, fileName, FileNames.downloadDirectory(), new FileDownloadTask.DownloadListener<String>() {
                  @Override
                  public void onFailure(String error) {
                     Logger.debug("Failed to download attachment" + error);
                     // A failed download still shares the body text, without an attachment.
                     ShareHelper.this.shareContent("", "", ShareHelper.this.bodyText, null, null);
                  }

                  @Override
                  public void onProgress(double progress) {
                  }

                  @Override
                  public void onSuccess(String downloadedPath) {
                     ShareHelper.this.shareContent("", "", ShareHelper.this.bodyText, downloadedPath, null);
                  }
               })).start();
            } else {
               this.shareContent("", "", this.bodyText, null, null);
            }

            return true;
         } catch (Throwable e) {
            Logger.error("Share App Chooser Failed", e);
            return false;
         }
      }
   }

   /**
    * Parses body and file exactly as openShareChooser does, but the share is restricted to the
    * fixed package set below.
    */
   public boolean openWhatsApp(String shareUri) {
      if(!Utils.hasText(shareUri)) {
         return false;
      } else {
         try {
            // Set before parsing, so packageName keeps this value even when the rest of the call
            // fails.
            this.packageName = "com.whatsapp";
            String[] parts = shareUri.split(":");
            if(parts.length > 0) {
               String query = parts[1].trim();
               if(SdkUtils.isValidString(query)) {
                  String[] params = query.split("&");
                  if(params.length > 0) {
                     for(String param : params) {
                        if(param.contains("body=")) {
                           this.bodyText = URLDecoder.decode(param.substring(param.indexOf("body=") + 5), "UTF-8");
                        }

                        if(param.contains("file=")) {
                           this.filePath = URLDecoder.decode(param.substring(param.indexOf("file=") + 5), "UTF-8");
                        }
                     }
                  }
               }
            }

            if(SdkUtils.isValidString(this.filePath) && HttpUtils.isHttpUrl(this.filePath)) {
               String fileName = FileNames.fileNameFor(this.filePath, "ACME");
               (new FileDownloadTask(this.context, this.filePath, fileName, FileNames.downloadDirectory(), new FileDownloadTask.DownloadListener<String>() {
                  @Override
                  public void onFailure(String error) {
                     Logger.debug("Failed to download attachment" + error);
                     ShareHelper.this.shareContent("", "", ShareHelper.this.bodyText, null, ShareHelper.this.packageName);
                  }

                  @Override
                  public void onProgress(double progress) {
                  }

                  @Override
                  public void onSuccess(String downloadedPath) {
                     ShareHelper.this.shareContent("", "", ShareHelper.this.bodyText, downloadedPath, ShareHelper.this.packageName);
                  }
               })).start();
            } else {
               this.shareContent("", "", this.bodyText, null, this.packageName);
            }

            return true;
         } catch (Throwable e) {
            Logger.error("WhatsApp open Failed", e);
            return false;
         }
      }
   }

   public void playAudio(String url) {
      if(!Utils.hasText(url)) {
         return;
      }

      try {
         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setDataAndType(Uri.parse(url), "audio/*");
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         if(this.context instanceof TellalinAdActivity) {
            ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
            return;
         }

         this.context.startActivity(intent);
      } catch (Throwable e) {
         Logger.printError(e);
      }
   }

   public void playVideo(String url) {
      if(!Utils.hasText(url)) {
         return;
      }

      try {
         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setDataAndType(Uri.parse(url), "video/*");
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         if(this.context instanceof TellalinAdActivity) {
            ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
            return;
         }

         this.context.startActivity(intent);
      } catch (Throwable e) {
         Logger.printError(e);
      }
   }

   /**
    * Runs saveImage on a new plain thread so the network download leaves the caller's thread;
    * empty text does nothing.
    */
   public void savePictureInBackground(final String url) {
      if(!Utils.hasText(url)) {
         ;
      } else {
         Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                  ShareHelper.this.saveImage(url);
               } catch (Throwable e) {
                  Logger.error("Could not save picture", e);
                  return;
               }

            }
         });
         worker.start();
      }
   }

   /**
    * Starts SENDTO for sms: and smsto: uris, with the scheme compared ignoring case. Returns false
    * only for empty input or an exception.
    */
   public boolean sendSms(String smsUri) {
      if(!Utils.hasText(smsUri)) {
         return false;
      } else {
         Intent intent;
         try {
            Uri uri = Uri.parse(smsUri);
            if("sms".equalsIgnoreCase(uri.getScheme())) {
               Uri target;
               if(smsUri.contains("//")) {
                  target = Uri.parse(smsUri.replace("//", ""));
               } else {
                  target = uri;
               }

               intent = new Intent("android.intent.action.SENDTO", target);
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               if(this.context instanceof TellalinAdActivity) {
                  ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
                  return true;
               }
            } else {
               if(!"smsto".equalsIgnoreCase(uri.getScheme())) {
                  return true;
               }

               Uri target;
               if(smsUri.contains("//")) {
                  target = Uri.parse(smsUri.replace("//", ""));
               } else {
                  target = uri;
               }

               intent = new Intent("android.intent.action.SENDTO", target);
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               if(this.context instanceof TellalinAdActivity) {
                  ((TellalinAdActivity)this.context).startActivityForResult(intent, 100);
                  return true;
               }
            }

            // Both scheme branches reach this line when the context is not an ad activity, and
            // each branch assigns intent before it does.
            this.context.startActivity(intent);
         } catch (Throwable e) {
            Logger.printError(e);
            return false;
         }

         return true;
      }
   }

   /**
    * With an attachment, asks the media scanner for the file's content uri and opens an app
    * chooser from the scan callback. Without one, it starts the send intent directly with no
    * chooser.
    */
   public final void shareContent(String mailTo, String mailSubject, String text, String attachmentPath, String targetPackage) {
      final Intent shareIntent = this.buildShareIntent(mailTo, mailSubject, text, targetPackage);
      if(SdkUtils.isValidString(attachmentPath)) {
         // A non-mail share with an attachment is typed image/jpeg whatever the file is; a mail
         // keeps message/rfc822.
         if(!"message/rfc822".equals(shareIntent.getType())) {
            shareIntent.setType("image/jpeg");
         }

         File attachment = new File(attachmentPath);
         // the attachment is shared by its media store uri once the scan is done
         MediaScannerConnection.scanFile(this.context, new String[]{attachment.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, final Uri uri) {
               // The launch needs runOnUiThread, so with a context that is not an Activity the
               // share is dropped after the scan.
               if(!(ShareHelper.this.context instanceof Activity)) {
                  return;
               }

               ((Activity)ShareHelper.this.context).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        // When the scan fails, the media scanner passes a null uri, and the
                        // chooser then opens without a stream.
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if(ShareHelper.this.context instanceof TellalinAdActivity) {
                           ((TellalinAdActivity)ShareHelper.this.context).startActivityForResult(Intent.createChooser(shareIntent, "Choose app to share"), 100);
                           return;
                        }

                        ShareHelper.this.context.startActivity(Intent.createChooser(shareIntent, "Choose app to share"));
                     } catch (Throwable e) {
                        ErrorTracker.showError(ShareHelper.this.context, "Share activity not found");
                     }
                  }
               });
            }
         });
         return;
      }

      shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if(this.context instanceof TellalinAdActivity) {
         ((TellalinAdActivity)this.context).startActivityForResult(shareIntent, 100);
         return;
      }

      this.context.startActivity(shareIntent);
   }
}
