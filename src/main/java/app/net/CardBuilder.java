/*
 * Turns the parsed VAST data in an AdResponse into AdCreative objects appended to the response's
 * creative list, each with a map of tracker lists keyed by VideoEvent values. buildAdCards works
 * from the sorted companion ads, and buildEndCards works from the VAST cards. buildEndCards skips
 * an end card whenever adResponse.getCard(2) already returns one. isSlotFilled reports whether a
 * campaign's card for a slot has a non-zero state.
 */
package app.net;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import constants.VideoEvent;
import data.CalendarEvent;
import logging.Logger;
import model.AdCampaign;
import model.AdCard;
import model.AdCreative;
import model.AdResponse;
import org.json.JSONObject;
import ads.vast.TrackingUrl;
import ads.vast.VastParser;

/**
 * This class serves as a utility for this package.
 */
public abstract class CardBuilder
{
	/**
	 * Prepare Ad Creatives/Cards based on the ad response
	 *
	 * @param adResponse an {@link AdResponse} object
	 */
	public static void buildAdCards(AdResponse adResponse)
	{
		if (adResponse.getVast().companionAds.size()>0)
		{
			// Sorting uses the companions' natural ordering, which sets the order their creatives
			// are appended in.
			Collections.sort(adResponse.getVast().companionAds);
		}

		for (VastParser.Companion companion : adResponse.getVast().companionAds)
		{
			AdCreative adCreative=null;
			// A static resource takes precedence, so the HTML resource is never checked when one
			// exists. A companion whose static resource has an swf type therefore yields no
			// creative.
			if (SdkUtils.isValidString(companion.getStaticResource()))
			{
				// A missing or "null" creative type still counts as an image.
				if (!(SdkUtils.isValidString(companion.getCreativeType()) && companion.getCreativeType().contains("swf")))
				{
					adCreative=new AdCreative();
					adCreative.setCreativeType("image");
					adCreative.setResourceUrl(companion.getStaticResource().trim());
					adCreative.setPriority(2);
					adCreative.setClickUrl(companion.getClickThroughUrl());
					// The map returned by getTrackingEvents() gets the click trackers under the
					// end-card click key, replacing any list already stored there.
					Map<String, List<TrackingUrl>> trackers=companion.getTrackingEvents();
					trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(),companion.getTrackers());
					// VAST-level close-linear trackers are added only when that list is non-empty,
					// so a companion's own close-linear entry survives otherwise.
					if (adResponse.getVast().trackers!=null && adResponse.getVast().trackers.containsKey(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue()))
					{
						List<TrackingUrl> list=adResponse.getVast().trackers.get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue());
						if (list!=null && !list.isEmpty())
						{
							trackers.put(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue(),list);
						}
					}
					adCreative.setTrackers(trackers);
				}
			}
			else if (SdkUtils.isValidString(companion.getHtmlResource()))
			{
				adCreative=new AdCreative();
				adCreative.setCreativeType("html");
				// If the trimmed HTML resource is a valid web URL, it is loaded as a URL. Any
				// other content, such as inline markup, is kept untrimmed as the HTML body.
				if (SdkUtils.isValidWebUrl(companion.getHtmlResource().trim()))
				{
					adCreative.setResourceUrl(companion.getHtmlResource().trim());
				}
				else
				{
					adCreative.setHtml(companion.getHtmlResource());
				}

				adCreative.setPriority(2);
				adCreative.setClickUrl(companion.getClickThroughUrl());
				Map<String, List<TrackingUrl>> trackers=companion.getTrackingEvents();
				trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(),companion.getTrackers());
				if (adResponse.getVast().trackers!=null && adResponse.getVast().trackers.containsKey(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue()))
				{
					List<TrackingUrl> list=adResponse.getVast().trackers.get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue());
					if (list!=null && !list.isEmpty())
					{
						trackers.put(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue(),list);
					}
				}
				adCreative.setTrackers(trackers);
			}

			// adCreative is still null for a companion with no usable resource or with an swf
			// static resource.
			if (adCreative!=null)
			{
				adResponse.getCreatives().add(adCreative);
			}

		}
	}
	/**
	 * Check if a slot is filled already
	 *
	 * @param adCampaign the currently playing campaign
	 * @param slotType   the slot to check
	 *
	 */
	public static boolean isSlotFilled(AdCampaign adCampaign, int slotType)
	{
		if (adCampaign==null)
		{
			return false;
		}

		AdCard adCard=adCampaign.getCard(slotType);

		// Both a missing card and a card in state 0 count as an empty slot.
		return adCard!=null && adCard.getState()!=0;
	}

	/**
	 * Prepare Ad Cards based on the ad response
	 *
	 * @param adResponse an {@link AdResponse} object
	 */
	public static void buildEndCards(AdResponse adResponse)
	{
		for (VastParser.Card card : adResponse.getVast().cards)
		{
			List<TrackingUrl> list;
			Map<String, List<TrackingUrl>> trackingMap;
			// A card without a static resource URL produces no creative.
			if (StringUtils.isNotEmpty(card.getStaticResourceUrl()))
			{
				// Copying into a new HashMap keeps the click and view keys added below out of the
				// card's own map.
				trackingMap=new HashMap<String, List<TrackingUrl>>(card.getTrackingEvents());

				if (trackingMap.size()>0)
				{
					Logger.debug("Card Trackers:Begin");
					for (String key : trackingMap.keySet())
					{
						for (int j=0; j<trackingMap.get(key).size(); j++)
						{
							Logger.debug("Trackers:"+key+":"+trackingMap.get(key).get(j).getUrl().trim());
						}
					}
					Logger.debug("Card Trackers:End");
				}

				// The click and view lists replace same-keyed tracking events only when they are
				// non-null and non-empty.
				if (card.getCardClickTrackers()!=null && card.getCardClickTrackers().size()>0)
				{
					list=card.getCardClickTrackers();
					trackingMap.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(),list);
				}

				if (card.getCardViewTrackers()!=null && card.getCardViewTrackers().size()>0)
				{
					list=card.getCardViewTrackers();
					trackingMap.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getValue(),list);
				}

				AdCreative adCreative=new AdCreative();
				String cardId=card.getId();
				adCreative.setId(cardId);
				adCreative.setClickUrl(card.getClickThroughUrl());

				if (StringUtils.isNotEmpty(card.getStaticResourceUrl()))
				{
					adCreative.setResourceUrl(card.getStaticResourceUrl());
				}

				// The priority depends on the card id, ignoring case. "startCard" gets 1,
				// "endCard" gets 2, and any other id leaves the priority unset here.
				if ("startCard".equalsIgnoreCase(cardId))
				{
					adCreative.setPriority(1);
				}
				else if ("endCard".equalsIgnoreCase(cardId))
				{
					// continue skips the add below, so this end card is dropped.
					if (adResponse.getCreatives()!=null && adResponse.getCreatives().size()>0)
					{
						if (adResponse.getCard(2)!=null)
						{
							//end card already present
							continue;
						}
					}
					adCreative.setPriority(2);
				}


				String cardType=card.getCreativeType();
				adCreative.setCreativeType(cardType);
				adCreative.setTrackers(trackingMap);
				try
				{
					// If the JSON fails to parse or anything else in this block throws, the error
					// is logged. The creative is still added, keeping whatever was set before the
					// failure.
					if (StringUtils.isNotEmpty(card.getCustomData()))
					{
						JSONObject jsonObjectCustom=new JSONObject(card.getCustomData());

						// Only priority-2 cards that have a creative type get these fields. The
						// defaults are a threshold of 100 and an empty fallback URL.
						if (StringUtils.isNotEmpty(cardType) && 2==adCreative.getPriority())
						{
							adCreative.setFallbackUrl(jsonObjectCustom.optString("fallback_url","").trim());
							adCreative.setPrefetchThreshold(jsonObjectCustom.optInt("prefetch_threshold",100));
						}

						String type=jsonObjectCustom.optString("type","").trim();
						// For a "calendar" type in any case, each event field is stored trimmed,
						// or as an empty string when absent.
						if (StringUtils.isNotEmpty(type) && "calendar".equalsIgnoreCase(type))
						{
							CalendarEvent calendarEvent=new CalendarEvent();
							calendarEvent.setTitle(jsonObjectCustom.optString("title","").trim());
							calendarEvent.setDescription(jsonObjectCustom.optString("description","").trim());
							calendarEvent.setFrequencyCount(jsonObjectCustom.optString("frequency_count","").trim());
							calendarEvent.setFrequency(jsonObjectCustom.optString("frequency","").trim());
							calendarEvent.setStartTime(jsonObjectCustom.optString("start_time","").trim());
							calendarEvent.setEndTime(jsonObjectCustom.optString("end_time","").trim());
							adCreative.setCalendarEvent(calendarEvent);
						}
					}
				}
				catch (Exception e)
				{
					Logger.logError("Could not process card custom data",e);
				}
				adResponse.getCreatives().add(adCreative);
			}
		}
	}

}
