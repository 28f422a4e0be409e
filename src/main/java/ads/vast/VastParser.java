/*
 * Parses VAST XML, fetched from a tag URL or given as literal text, into one object holding media
 * files, tracking URLs, companions, icons, cards and many extension values. parse() builds the DOM
 * builder and XPath, then follows wrapper documents: each hop replaces vastTagUri with the
 * wrapper's tag URI. The loop stops when an InLine ad is read, an error code is set, or the hop
 * limit is reached. Version 2 and 3 documents go through parseVast2 or parseVast3, which call the
 * parse helpers on the Ad, InLine or Wrapper and Linear nodes in a fixed order. The trackers map,
 * the lists and most fields live across hops, so wrapper and inline values add up, or a later hop
 * overwrites an earlier one.
 */
package ads.vast;

import ads.AssetDownloader;
import ads.event.VideoEvent;
import ads.model.Hotspot;
import ads.model.VastIcon;
import ads.omid.Verification;
import app.http.HttpMethod;
import app.net.HttpUtils;
import app.net.StringHelper;
import app.net.TimeUtils;
import app.net.exception.HttpException;
import logging.Logger;
import session.SessionManager;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serializable, but xPath and documentBuilder are transient, so a deserialized instance has no
 * parser objects until parse() creates them again. Every select and parse helper reads xPath, so
 * parse() must run first.
 */
public class VastParser implements Serializable {
    /**
     * Shared by every instance. The static block below configures it once, when the class loads,
     * before any parse() call asks it for a builder.
     */
    public static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    public static final XPathFactory xPathFactory = XPathFactory.newInstance();
    /**
     * Paired index by index with emptyReplacements, so each separator, the plain space included,
     * is replaced by an empty string when an x-mp4 or VPAID file URL is cleaned. The two arrays
     * must keep the same length.
     */
    public static final String[] lineSeparators = {"\n", "\r\n", "\r", " "};
    public static final String[] emptyReplacements = {"", "", "", ""};
    /**
     * Filled by buildVpaidTag with the finished template text and also returned from there.
     */
    public String vpaidTag;

    /**
     * Attribute names the Companion constructor looks up, in this order. An attribute not listed
     * here is never read from a Companion element.
     */
    public static final List companionAttributes = Arrays.asList("id", "width", "height", "expandedWidth", "expandedHeight", "sequence");
    /**
     * Set by selectLinearNode when the chosen Linear carries a JavaScript VPAID file. It then
     * steers parseMediaFiles to the VPAID branch, and it makes parseVast2 and parseVast3 skip the
     * click-through (and parseVast3 also skips icons). Only the constructor sets it to false.
     */
    public boolean jsVpaid;

    /**
     * Maps an event name to a List of TrackingUrl. Lists are created on first use and then
     * appended to, so URLs from every wrapper hop and from the inline ad end up together under the
     * same key.
     */
    public Map trackers = new HashMap();
    /**
     * Parsed with Double.valueOf from AdOverlay/AdOverlayDimensionRatio in the Tellalin extension.
     */
    public double overlayDimensionRatio;
    public String overlayUrl;

    /**
     * 360 video
     */
    public boolean is360Video;

    /**
     * Text of the VideoPlacementType extension element; null until one is read.
     */
    public String videoPlacementType;

    static {
        // Downloaded VAST must not pull in external entities or DTDs
        for (String feature : new String[]{
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            // A feature the parser does not support throws here. The error is logged and the loop
            // goes on to the next feature, leaving that one at its default.
            try {
                documentBuilderFactory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                Logger.error(e);
            }
        }
        Arrays.asList("AdID", "sequence");
        new VastParser(303);
    }

    public VastParser() {
        new VastParser(0);
    }

    /**
     * errorCode 0 means no error so far. parse() keeps following wrappers only while it stays 0.
     */
    public VastParser(int errorCode) {
        this.errorCode = errorCode;
        jsVpaid = false;
    }

    /**
     * One Card element from the Tellalin extension. It holds its timing attributes, a static or
     * HTML resource, click and view trackers, custom data, and event trackers grouped by event
     * name.
     */
    public static class Card implements Serializable {
        public String id;
        public Duration duration;
        public Duration offset;
        public String staticResourceUrl = "";
        public String creativeType = "";
        public List cardClickTrackers = new ArrayList();
        public String clickThroughUrl = "";
        public List cardViewTrackers = new ArrayList();
        public String customData = "";
        public HashMap trackingEvents = new HashMap();

        /**
         * The id, duration and offset attributes are required. For a missing one getNamedItem
         * returns null and the chained call throws NullPointerException. Duration and offset go
         * through parseDuration, so a bare number such as "5000" is read as milliseconds.
         */
        public Card(Node nd, VastParser parser) {
            final NamedNodeMap attrs = nd.getAttributes();
            this.id = attrs.getNamedItem("id").getNodeValue();
            this.duration = parseDuration(attrs.getNamedItem("duration").getNodeValue());
            this.offset = parseDuration(attrs.getNamedItem("offset").getNodeValue());
            // StaticResource takes priority. The HTMLResource child is read only when no
            // StaticResource child exists at all.
            Node staticNode = parser.selectNode("StaticResource", nd);
            if (staticNode != null) {
                this.staticResourceUrl = staticNode.getTextContent();
                // Any creativeType attribute marks the card as "image", whatever its value. With
                // no attribute, creativeType stays an empty string.
                Node creativeType = staticNode.getAttributes().getNamedItem("creativeType");
                if (creativeType != null) {
                    this.creativeType = "image";
                }
            } else {
                Node htmlNode = parser.selectNode("HTMLResource", nd);
                if (htmlNode != null) {
                    this.staticResourceUrl = htmlNode.getTextContent();
                    this.creativeType = "html";
                }
            }
            // The click-through and click trackers are read only inside CardClicks.
            // CardClickTracking elements elsewhere in the card are ignored.
            Node cardclicks = parser.selectNode("CardClicks", nd);
            if (cardclicks!=null){
                Node cardClickThrough = parser.selectNode("CardClickThrough", cardclicks);
                if (cardClickThrough != null) {
                    this.clickThroughUrl = cardClickThrough.getTextContent();
                }
                NodeList cardClickTracking = parser.selectNodes("CardClickTracking", cardclicks);
                if (cardClickTracking != null) {
                    for (int i = 0; i < cardClickTracking.getLength(); i++) {
                        this.cardClickTrackers.add(new TrackingUrl(cardClickTracking.item(i).getTextContent()));
                    }
                }
            }
            // View trackers are direct CardViewTracking children of the card, kept in document
            // order.
            NodeList viewTracking = parser.selectNodes("CardViewTracking", nd);
            if (viewTracking != null) {
                for (int i = 0; i < viewTracking.getLength(); i++) {
                    this.cardViewTrackers.add(new TrackingUrl(viewTracking.item(i).getTextContent()));
                }
            }
            Node custom = parser.selectNode("CustomData", nd);
            if (custom != null) {
                this.customData = custom.getTextContent();
            }
            // Trackers are grouped by the event attribute, and a Tracking with no event attribute
            // is filed under the empty-string key. For example, two Tracking elements with
            // event="start" produce one "start" list of two URLs.
            NodeList trackingevents = parser.selectNodes("TrackingEvents/Tracking", nd);
            if (trackingevents != null) {
                for (int i = 0; i < trackingevents.getLength(); i++) {
                    String trackingUrl = trackingevents.item(i).getTextContent();
                    final NamedNodeMap attributes = trackingevents.item(i).getAttributes();
                    String event = "";
                    if (attributes.getNamedItem("event") != null) {
                        event = attributes.getNamedItem("event").getTextContent();
                    }
                    List trackingUrlList = (List) trackingEvents.get(event);
                    if (trackingUrlList == null) {
                        // Built as a new ArrayList, so the list can grow: later Tracking elements
                        // with the same event name are appended to it.
                        trackingEvents.put(event, new ArrayList(Collections.singletonList(new TrackingUrl(trackingUrl))));
                    } else {
                        trackingUrlList.add(new TrackingUrl(trackingUrl));
                    }
                }
            }
        }

        public String getClickThroughUrl() {
            return clickThroughUrl;
        }

        public List getCardClickTrackers() {
            return cardClickTrackers;
        }

        public String getCreativeType() {
            return creativeType;
        }

        public String getCustomData() {
            return customData;
        }

        public Duration getDuration() {
            return duration;
        }

        public String getId() {
            return id;
        }

        public HashMap getTrackingEvents() {
            return trackingEvents;
        }

        public String getStaticResourceUrl() {
            return staticResourceUrl;
        }

        public List getCardViewTrackers() {
            return cardViewTrackers;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "id='" + id + '\'' +
                    ", duration=" + duration +
                    ", offset=" + offset +
                    ", url='" + staticResourceUrl + '\'' +
                    ", creativeType='" + creativeType + '\'' +
                    ", clickTracking=" + cardClickTrackers +
                    ", clickThrough='" + clickThroughUrl + '\'' +
                    ", viewTracking=" + cardViewTrackers +
                    ", customData='" + customData + '\'' +
                    ", trackers=" + trackingEvents +
                    '}';
        }
    }

    /**
     * Serializes a node and its children to XML text without the XML declaration. A transformer
     * failure is logged, and whatever was written so far, possibly an empty string, is returned.
     */
    public static String nodeToString(Node node) {
        StringWriter writer = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
        } catch (Throwable e) {
            Logger.error("nodeToString Transformer Exception ", e);
        }
        return writer.toString();
    }

    /**
     * Accepts either a plain millisecond count or an hh:mm:ss form. "5000" gives 5000 ms.
     * "00:01:30.500" splits on colons and dots into four parts; only the first three (hours,
     * minutes, seconds) are used, so the fraction is dropped. Two parts, such as "1:30", match
     * neither branch and give ZERO, as do null and the empty string.
     */
    public static Duration parseDuration(String duration) {
        Duration result = Duration.ZERO;
        if (duration != null) {
            String[] parts = duration.split(":|\\.");
            if ((StringUtils.isNotEmpty(duration) && parts.length == 1)) {
                // Long.parseLong throws NumberFormatException for a single non-numeric part such
                // as "abc"; nothing here catches it.
                result = Duration.ofMillis(Long.parseLong(duration));
            } else if (parts.length >= 3) {
                result = Duration.hours(NumberUtils.parseLong(parts[0], 0L))
                        .minutes(NumberUtils.parseLong(parts[1], 0L))
                        .seconds(NumberUtils.parseLong(parts[2], 0L));
                Logger.debug("Duration: {} " + result.getSeconds());
            }
        }
        return result;
    }

    /**
     * Raw Duration text of the Linear, kept beside the parsed duration field. It is null when the
     * Duration element is missing or empty.
     */
    public String durationText = "";
    public String adParameters = "";
    /**
     * Holds -1000 until a skipoffset attribute or a SkipOffset extension is parsed. After that
     * setSkipOffset stores the value from parseOffset in milliseconds.
     */
    public Double skipOffset = -1000D;
    /**
     * Set from the vc element of the Tellalin extension through NumberUtils.parseDouble.
     */
    public double videoCompletionRate = 0.0;
    public List icons = new ArrayList();
    /**
     * Created in parse(). Transient, so it is not kept through serialization.
     */
    public transient XPath xPath;
    public transient DocumentBuilder documentBuilder;
    /**
     * Entries are placed by index through addMediaFile. In the non-VPAID flow the mp4 files come
     * first and the x-mp4 files follow.
     */
    public final List<MediaFile> mediaFiles = new ArrayList<>();
    /**
     * Null when the Linear has no non-empty ClickThrough. It is also null in the JS VPAID flow,
     * where it is never read.
     */
    public String clickThroughUrl;

    /**
     * Card objects from Cards/Card in the Tellalin extension, appended on each hop that has one.
     */
    public List cards = new ArrayList();
    public String analytics = "";
    public String analyticsKey = "";
    public String analyticsData = "";

    public String nielsenKey = "";
    public String nielsenUrl = "";
    public String nielsenCi = "";
    public String nielsenCa = "";
    public String nielsenPlacementId = "";
    public String nielsenCreativeId = "";
    public String viewabilityAction = "";
    public String extraActions = "";

    public String invalidCachedOfferIds = "";

    public String gratificationInfo = "";
    public String gratificationTime = "";
    public String webViewBaseUrl = "";

    /**
     * Codes set in this class: 100 for an XML parse error, 101 when the root is not VAST, 102 for
     * a missing or unhandled version, 300 for an Ad with neither Wrapper nor InLine, 301 for empty
     * content, 302 when the chain is still unresolved after the hop limit, 303 when no Ad element
     * exists, and 405 when no Linear has a usable media file.
     */
    public int errorCode = 0;

    /**
     * Each Extension element as XML text from nodeToString, gathered from every hop in document
     * order.
     */
    public List<String> extensions = new ArrayList<>();

    public String trackId = "";
    public String serverUa = "";
    public String deviceIp = "";
    public String omidPartner = "";
    public String playerCapability = "";
    public String inventoryState = "";
    public String gdprConsent = "";
    public String vastVersions = "";
    public String apiFrameworks = "";
    public String verificationVendors = "";
    public String clientUa = "";
    public String supportedExtension = "";

    public String mimeType = "";
    public String clickType = "";

    /**
     * Filled by parseExtensions from two locations, inside an Extension and directly under the
     * InLine or Wrapper.
     */
    public List<Verification> verifications = new ArrayList<>();

    public String adSystemVersion = "unknown";
    public List vendorList = new ArrayList();

    public long createdAt = 0L;

    public String adSystemName = "unknown";

    public List wrapperChain = new ArrayList();

    public List inlineChain = new ArrayList();
    /**
     * Defaults to "2.0". parseVersion overwrites it with the raw version attribute text, or with
     * null when that attribute is missing or empty.
     */
    public String vastVersion = "2.0";

    /**
     * One MediaFile element: its URL text plus attributes kept as strings. scalable and
     * maintainAspectRatio stay null when their attribute is absent, which is distinct from false.
     */
    public static class MediaFile implements Serializable {
        public String url = "";
        public String apiFramework = "";
        public String delivery = "";
        public String type = "";
        public String bitrate = "";
        public String width = "";
        public String height = "";
        public Boolean scalable;

        public String getApiFramework() {
            return apiFramework;
        }

        public Boolean maintainAspectRatio;

        /**
         * The type attribute is required; without it getNamedItem returns null and this line
         * throws. The other attributes are optional and keep their empty-string defaults. The URL
         * is the node text, untrimmed.
         */
        public MediaFile(Node nd) {
            this.url = nd.getTextContent();
            final NamedNodeMap attrs = nd.getAttributes();
            if (attrs.getNamedItem("delivery") != null) {
                this.delivery = attrs.getNamedItem("delivery").getTextContent();
            }
            this.type = attrs.getNamedItem("type").getTextContent();
            if (attrs.getNamedItem("bitrate") != null) {
                this.bitrate = attrs.getNamedItem("bitrate").getTextContent();
            }
            if (attrs.getNamedItem("apiFramework") != null) {
                this.apiFramework = attrs.getNamedItem("apiFramework").getTextContent();
            }
            if (attrs.getNamedItem("width") != null) {
                this.width = attrs.getNamedItem("width").getTextContent();
            }
            if (attrs.getNamedItem("height") != null) {
                this.height = attrs.getNamedItem("height").getTextContent();
            }
            if (attrs.getNamedItem("scalable") != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or
                // "yes" give false.
                this.scalable = Boolean.parseBoolean(attrs.getNamedItem("scalable").getTextContent());
            }
            if (attrs.getNamedItem("maintainAspectRatio") != null) {
                this.maintainAspectRatio = Boolean.parseBoolean(attrs.getNamedItem("maintainAspectRatio").getTextContent());
            }
        }

        public String getBitrate() {
            return bitrate;
        }

        public String getDelivery() {
            return delivery;
        }

        public String getHeight() {
            return height;
        }

        public Boolean getMaintainAspectRatio() {
            return maintainAspectRatio;
        }

        public String getUrl() {
            return url;
        }

        public Boolean getScalable() {
            return scalable;
        }

        public String getType() {
            return type;
        }

        public String getWidth() {
            return width;
        }
    }

    /**
     * A companion ad with its size, one resource, per-event trackers and click data. Its natural
     * order follows aspectRatioDifference.
     */
    public static class Companion implements Serializable, Comparable {
        public int width;

        public String getCreativeType() {
            return creativeType;
        }

        public String creativeType;
        public int height;

        public List getTrackers() {
            return companionTrackers;
        }

        public String staticResource;

        public String getStaticResource() {
            return staticResource;
        }

        public Map getTrackingEvents() {
            return trackingEvents;
        }

        public Map trackingEvents = new HashMap();

        public String getHtmlResource() {
            return htmlResource;
        }

        public String htmlResource;

        public int getWidth() {
            return width;
        }

        public List companionTrackers = new ArrayList();

        public String getClickThroughUrl() {
            return clickThroughUrl;
        }

        public String clickThroughUrl;

        public int getHeight() {
            return height;
        }


        /**
         * Of the listed attributes, only width and height are kept, each parsed with a default of
         * 0, so a missing or unreadable value leaves 0. Resources, trackers and click data follow.
         * An XPath error in one section is logged and the next section still runs.
         */
        public Companion(Node companion, VastParser vastParser) {

            double expandedWidth;
            int i = 0;
            final NamedNodeMap attrs = companion.getAttributes();

            for (String attributeName : (List<String>) getCompanionAttributes()) {
                final Node attr = attrs.getNamedItem(attributeName);
                Logger.debug("Attribute Value: {} " + (attr == null ? null : attr.getTextContent()));
                if (attr != null) {
                    if ("id".equalsIgnoreCase(((Attr) attr).getName())) {
                        attr.getNodeValue();
                    } else if ("width".equalsIgnoreCase(((Attr) attr).getName())) {
                        this.width = NumberUtils.parseInt(attr.getTextContent(), 0);
                    } else if ("height".equalsIgnoreCase(((Attr) attr).getName())) {
                        this.height = NumberUtils.parseInt(attr.getTextContent(), 0);
                    } else if ("expandedWidth".equalsIgnoreCase(((Attr) attr).getName()) || "expandedHeight".equalsIgnoreCase(((Attr) attr).getName())) {
                        expandedWidth = (double) NumberUtils.parseInt(attr.getTextContent(), 0);
                    }
                }

            }

            // Tries StaticResource first, then HTMLResource, then the mixed-case HtmlResource
            // spelling. Only one resource field is filled.
            try {
                Node staticNode = (Node) vastParser.xPath.evaluate("StaticResource", companion, XPathConstants.NODE);
                if (staticNode != null) {
                    this.staticResource = staticNode.getTextContent();
                    if (staticNode.getAttributes() != null) {
                        final Node creativeType = staticNode.getAttributes().getNamedItem("creativeType");
                        if (creativeType != null) {
                            // Keeps the attribute text itself, unlike Card, which stores "image".
                            // creativeType stays null without the attribute.
                            this.creativeType = creativeType.getTextContent();
                        }
                    }
                } else {
                    Node htmlNode = (Node) vastParser.xPath.evaluate("HTMLResource", companion, XPathConstants.NODE);
                    if (htmlNode != null) {
                        this.htmlResource = htmlNode.getTextContent();
                    } else {
                        htmlNode = (Node) vastParser.xPath.evaluate("HtmlResource", companion, XPathConstants.NODE);
                        if (htmlNode != null) {
                            this.htmlResource = htmlNode.getTextContent();
                        }
                    }
                }
            } catch (XPathExpressionException e) {
                Logger.error(e);
            }
            final String altText = vastParser.selectText("AltText", companion);
            try {

                // Each Tracking is expected to carry an event attribute. Without one,
                // getTextContent is called on null, and the NullPointerException leaves the
                // constructor, because only XPath errors are caught here.
                NodeList trackingevents = (NodeList) vastParser.xPath.evaluate("TrackingEvents/Tracking", companion, XPathConstants.NODESET);
                for (; i < trackingevents.getLength(); i++) {
                    String trackingUrl = trackingevents.item(i).getTextContent();
                    final NamedNodeMap attributes = trackingevents.item(i).getAttributes();
                    String event = attributes.getNamedItem("event").getTextContent();
                    List trackingUrlList = (List) this.trackingEvents.get(event);
                    if (trackingUrlList == null) {
                        this.trackingEvents.put(event, new ArrayList());
                    }
                    ((List) this.trackingEvents.get(event)).add(new TrackingUrl(trackingUrl));
                }
            } catch (final XPathExpressionException e) {
                Logger.error(e);

            }
            // selectText returns only the first match, trimmed, or null when there is none, so at
            // most one click-through URL is taken.
            final String clickThrough = vastParser.selectText("CompanionClickThrough", companion);
            if (clickThrough != null) {
                this.clickThroughUrl = clickThrough;
            }

            // Likewise only the first CompanionClickTracking is kept, even when the element
            // appears several times.
            final String clickTrackingUrl = vastParser.selectText("CompanionClickTracking", companion);
            if (clickTrackingUrl != null) {
                this.companionTrackers.add(new TrackingUrl(clickTrackingUrl));
            }

        }

        /**
         * Compares integer aspect ratios, each always the longer side divided by the shorter and
         * truncated. A 728x90 companion gives 8 and a 300x250 one gives 1, so comparing the first
         * with the second returns 7. A zero width or height on either side returns 0.
         */
        public int aspectRatioDifference(Companion companion) {
            return (this.getHeight() != 0 && this.getWidth() != 0 && companion.getHeight() != 0 && companion.getWidth() != 0)
                    ? (this.getWidth() > this.getHeight() ? this.getWidth() / this.getHeight() : this.getHeight() / this.getWidth())
                    - (companion.getWidth() > companion.getHeight() ? companion.getWidth() / companion.getHeight() : companion.getHeight() / companion.getWidth())
                    : 0;
        }

        @Override
        public int compareTo(Object o) {
            // Sorting ascending with this puts companions with the lowest truncated ratio, such as
            // 1 for near-square sizes, first.
            return aspectRatioDifference((Companion) o);
        }
    }


    public static List getCompanionAttributes() {
        return companionAttributes;
    }

    public String adTitle = "";

    public Node getWrapperNode(Node adNode) {
        return selectNode("Wrapper", adNode);
    }

    /**
     * Copies the Ad element's id attribute into adId and leaves adId unchanged when it is absent.
     * parseVast2 and parseVast3 call this only for the first document of a chain, so the outermost
     * Ad id is kept.
     */
    public void parseAdId(Node inlineNode) {
        if (inlineNode != null && inlineNode.getAttributes() != null
                && inlineNode.getAttributes().getNamedItem("id") != null) {
            adId = inlineNode.getAttributes().getNamedItem("id").getTextContent();
            Node conditionalAdNode = inlineNode.getAttributes().getNamedItem("conditionalAd");
            if (conditionalAdNode != null) {
                final String textContent = conditionalAdNode.getTextContent();
                final Boolean isconditionalAd = Boolean.valueOf(textContent);
            }
        }
    }

    /**
     * The first non-empty AdParameters text, trimmed, or null when there is none.
     */
    public void parseAdParameters(Node linearNode) {
        adParameters = selectText("AdParameters", linearNode);
    }

    public String adId;

    /**
     * Reads the Companion elements of every Creative. One catch covers the whole loop, so an
     * exception from one Companion constructor stops the companions after it from being added.
     * Companions from wrapper hops and from the inline ad accumulate in companionAds.
     */
    public void parseCompanions(Node parentNode) {
        try {
            NodeList companions = (NodeList) xPath.evaluate("Creatives/Creative/CompanionAds/Companion", parentNode, XPathConstants.NODESET);
            if (companions != null && companions.getLength() > 0) {
                for (int i = 0; i < companions.getLength(); i++) {
                    Node companionNode = companions.item(i);
                    Logger.debug("Processing Companion Node: {} " + companionNode.getTextContent());
                    addCompanion(companionNode);
                }
            }
        } catch (Throwable e) {
            Logger.error("Exception: ", e);
        }
        Logger.debug("Companion Ads: {} " + companionAds);
    }


    public final void addCompanion(Node comp) {
        companionAds.add(new Companion(comp, this));
    }

    /**
     * CustomClick URLs are appended under the "CustomClick" key. That list is created only when a
     * non-empty URL is found, unlike Error, Impression and ClickTracking, which are always
     * created.
     */
    public void parseCustomClicks(Node linearNode) {
        try {
            NodeList customClick = (NodeList) xPath.evaluate("VideoClicks/CustomClick", linearNode, XPathConstants.NODESET);
            for (int i = 0; i < customClick.getLength(); i++) {
                String customClickUrl = customClick.item(i).getTextContent();
                if (StringUtils.isNotEmpty(customClickUrl)) {
                    if (trackers.get("CustomClick") == null) {
                        trackers.put("CustomClick", new ArrayList());
                    }
                    ((List) trackers.get("CustomClick")).add(new TrackingUrl(customClickUrl));
                    Logger.debug("Custom Click Tracking: {} " + customClickUrl);
                }
            }
        } catch (Throwable e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Stores both the text and its parsed value. This must run before parseTrackers,
     * parseSkipOffsetAttr and parseExtensions, because percentage offsets are computed from this
     * duration.
     */
    public void parseDurationNode(Node linearNode) {
        durationText = selectText("Duration", linearNode);
        duration = parseDuration(durationText);
    }

    /**
     * Creates the "Error" list even when no Error elements exist, then adds each non-blank Error
     * text. Error URLs from the wrappers and from the inline ad share this one list.
     */
    public void parseErrors(Node parentNode) {
        try {
            List errorLst = (List) trackers.get("Error");
            if (errorLst == null) {
                errorLst = new ArrayList();
                trackers.put("Error", errorLst);
            }
            NodeList errors = (NodeList) xPath.evaluate("Error", parentNode, XPathConstants.NODESET);
            for (int i = 0; i < errors.getLength(); i++) {
                String error = errors.item(i).getTextContent();
                if (StringUtils.isNotBlank(error)) {
                    errorLst.add(new TrackingUrl(error));
                }
            }
            Logger.debug("Error: {} " + errorLst);
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Reads an InLine's or Wrapper's Extensions in passes. Every Extension is kept as XML text,
     * the first Tellalin extension fills the named fields, and ViewableImpression and Verification
     * elements are gathered. A field is set only when its element exists, so a later hop
     * overwrites that value and leaves the other fields alone.
     */
    public void parseExtensions(Node parentNode) {

        final NodeList extensionNodes = selectNodes("Extensions/Extension", parentNode);
        if (extensionNodes != null) {
            for (int i = 0; i < extensionNodes.getLength(); i++) {
                if (extensionNodes.item(i) != null) {
                    extensions.add(nodeToString(extensionNodes.item(i)));
                }
            }
        }

        // Only the first Tellalin extension fills fields. A second one is kept only as text in
        // extensions.
        final Node extensionsNode = selectNode("Extensions/Extension/Tellalin", parentNode);
        if (extensionsNode != null) {
            final NodeList cardNodes = selectNodes("Cards/Card", extensionsNode);
            Logger.debug("CardNodes are {} " + cardNodes);
            if (cardNodes != null) {
                for (int i = 0; i < cardNodes.getLength(); i++) {
                    Logger.debug("Media Node is {} " + cardNodes.item(i));
                    cards.add(new Card(cardNodes.item(i), this));
                }
            }
            final Node videoCompletionRate = selectNode("vc", extensionsNode);
            if (videoCompletionRate != null) {
                this.videoCompletionRate = NumberUtils.parseDouble(videoCompletionRate.getTextContent(), 0.0);
            }

            // A percentage here is taken against duration. In a wrapper hop no Duration has been
            // parsed yet, so "50%" gives 0. In the inline flow, parseDurationNode runs before
            // this.
            final Node skipOffstNode = selectNode("SkipOffset", extensionsNode);
            if (skipOffstNode != null) {
                setSkipOffset(skipOffstNode.getTextContent());
            }
            final Node analyticsNode = selectNode("Analytics", extensionsNode);
            if (analyticsNode != null) {
                this.analytics = analyticsNode.getTextContent();
            }
            Node analyticsKeyNode = selectNode("AnalyticsKey", extensionsNode);
            if (analyticsKeyNode != null) {
                this.analyticsKey = analyticsKeyNode.getTextContent();
            }
            Node analyticsDataNode = selectNode("AnalyticsData", extensionsNode);
            if (analyticsDataNode != null) {
                this.analyticsData = analyticsDataNode.getTextContent();
            }
            Node nielsenKeyNode = selectNode("NielsenKey", extensionsNode);
            if (nielsenKeyNode != null) {
                this.nielsenKey = nielsenKeyNode.getTextContent();
            }
            Node nielsenUrlNode = selectNode("NielsenUrl", extensionsNode);
            if (nielsenUrlNode != null) {
                this.nielsenUrl = nielsenUrlNode.getTextContent();
            }
            Node nielsenCi = selectNode("NielsenCI", extensionsNode);
            if (nielsenCi != null) {
                this.nielsenCi = nielsenCi.getTextContent();
            }
            Node nielsenCa = selectNode("NielsenCA", extensionsNode);
            if (nielsenCa != null) {
                this.nielsenCa = nielsenCa.getTextContent();
            }
            Node nielsenPlacementId = selectNode("NielsenPlacementId", extensionsNode);
            if (nielsenPlacementId != null) {
                this.nielsenPlacementId = nielsenPlacementId.getTextContent();
            }
            Node nielsenCreativeId = selectNode("NielsenCreativeId", extensionsNode);
            if (nielsenCreativeId != null) {
                this.nielsenCreativeId = nielsenCreativeId.getTextContent();
            }
            Node viewabilityAction = selectNode("ViewabilityAction", extensionsNode);
            if (viewabilityAction != null) {
                this.viewabilityAction = viewabilityAction.getTextContent();
            }
            Node extraActions = selectNode("ExtraActions", extensionsNode);
            if (extraActions != null) {
                this.extraActions = extraActions.getTextContent();
            }
            Node invalidCachedOfferIds = selectNode("InvalidCachedOfferIds", extensionsNode);
            if (invalidCachedOfferIds != null) {
                this.invalidCachedOfferIds = invalidCachedOfferIds.getTextContent();
            }
            Node gratificationInfo = selectNode("GratificationInfo", extensionsNode);
            if (gratificationInfo != null) {
                this.gratificationInfo = gratificationInfo.getTextContent();
            }
            Node gratificationTime = selectNode("GratificationTime", extensionsNode);
            if (gratificationTime != null) {
                this.gratificationTime = gratificationTime.getTextContent();
            }

            Node webViewBaseUrl = selectNode("WebViewBaseUrl", extensionsNode);
            if (webViewBaseUrl != null) {
                this.webViewBaseUrl = webViewBaseUrl.getTextContent();
            }

            Node adOverLayNode = selectNode("AdOverlay", extensionsNode);
            if (adOverLayNode != null) {
                final Node adOverlayDimensionRatioNode = selectNode("AdOverlayDimensionRatio", adOverLayNode);
                if (adOverlayDimensionRatioNode != null) {
                    // The ratio text must be a number; Double.valueOf throws NumberFormatException
                    // for any other text.
                    this.overlayDimensionRatio = Double.valueOf(adOverlayDimensionRatioNode.getTextContent());
                }
                Node adOverlayUrlNode = selectNode("AdOverlayUrl", adOverLayNode);
                if (adOverlayUrlNode != null) {
                    this.overlayUrl = adOverlayUrlNode.getTextContent();
                }
            }

            Node videoPlacementTypeNode = selectNode("VideoPlacementType", extensionsNode);
            if (videoPlacementTypeNode != null) {
                this.videoPlacementType = String.valueOf(videoPlacementTypeNode.getTextContent());
            }

            Node is360VideoNode = selectNode("Is360Video", extensionsNode);
            if (is360VideoNode != null) {
                // Boolean.valueOf reads "true" in any letter case as true and every other text as
                // false.
                this.is360Video = Boolean.valueOf(is360VideoNode.getTextContent());
            }
            Node video360Node = selectNode("Video360", extensionsNode);
            if (video360Node != null) {
                Node hotSpot;
                NodeList hotspotList = selectNodes("Hotspots/Hotspot", video360Node);
                if (hotspotList != null) {
                    for (int i = 0; i < hotspotList.getLength(); i++) {
                        hotSpot = hotspotList.item(i);
                        String clickUrl = selectText("clickURL", hotSpot);
                        String pixelXstr = selectText("pixelX", hotSpot);
                        String pixelYstr = selectText("pixelY", hotSpot);
                        String iconUrl = selectText("iconURL", hotSpot);

                        // A hotspot needs all four children with non-empty text; otherwise it is
                        // skipped with a warning. pixelX and pixelY must also parse as doubles.
                        if (clickUrl != null && pixelXstr != null && pixelYstr != null && iconUrl != null) {
                            Hotspot hotSpotData = new Hotspot(clickUrl, Double.parseDouble(pixelXstr), Double.parseDouble(pixelYstr)
                                    , iconUrl);
                            Logger.debug("Hospot data : " + hotSpotData);
                            hotspots.add(hotSpotData);
                        } else {
                            Logger.warn("Hotspots data : XML parsing issue");
                        }
                    }
                }
            }

            // Stored under the replay event's key in trackers, one URL per extension because only
            // the first matching node is read. hasVideoEventReplay checks this list.
            String videoEventReplayEventKey = VideoEvent.VIDEO_EVENT_REPLAY.getKey();
            Node replayNode = selectNode(videoEventReplayEventKey, extensionsNode);
            if (replayNode != null) {
                List replayList = (List) trackers.get(videoEventReplayEventKey);
                if (replayList == null) {
                    replayList = new ArrayList();
                    trackers.put(videoEventReplayEventKey, replayList);
                }
                replayList.add(new TrackingUrl(replayNode.getTextContent()));
            }

            Node omidNode = selectNode("isOMIDEnabled", extensionsNode);
            if (omidNode != null) {
                String omidValue = omidNode.getTextContent();
                // Only the exact text "1" enables OMID, so "true" or " 1" turn it off. Without the
                // element, the default of true stays.
                this.omidEnabled = omidValue.equals("1") ? true : false;
            }

            Node hapticFeedbackNode = selectNode("HapticFeedback", extensionsNode);
            if (hapticFeedbackNode != null) {
                this.hapticFeedback = hapticFeedbackNode.getTextContent();
            }
            Node cpiRulesNode = selectNode("CpiRules", extensionsNode);
            if (cpiRulesNode != null) {
                this.cpiRules = cpiRulesNode.getTextContent();
                // Trimmed only when StringHelper.hasText accepts the text; otherwise the raw text
                // is stored.
                if (StringHelper.hasText(this.cpiRules)) {
                    this.cpiRules = this.cpiRules.trim();
                }
            }
            Node bundleNameNode = selectNode("BundleName", extensionsNode);
            if (bundleNameNode != null) {
                this.bundleName = bundleNameNode.getTextContent();
                if (StringHelper.hasText(this.bundleName)) {
                    this.bundleName = this.bundleName.trim();
                }
            }
            // The CPI filter tracker follows the same pattern as replay: one URL appended under
            // its event key, with the list created on first use.
            String cpiFilterKey = VideoEvent.CPI_FILTER.getKey();
            Node cpiFilter = selectNode(cpiFilterKey, extensionsNode);
            if (cpiFilter != null) {
                List cpiFilterTrackerList = (List) trackers.get(cpiFilterKey);
                if (cpiFilterTrackerList == null) {
                    cpiFilterTrackerList = new ArrayList();
                    trackers.put(cpiFilterKey, cpiFilterTrackerList);
                }
                cpiFilterTrackerList.add(new TrackingUrl(cpiFilter.getTextContent()));
            }
            Node gestureOverlayNode = selectNode("GestureInfo", extensionsNode);
            if (gestureOverlayNode != null) {
                this.gestureInfo = gestureOverlayNode.getTextContent();
            }

            Node coppaEnabledNode = selectNode("CoppaEnabled", extensionsNode);
            if (coppaEnabledNode != null) {
                this.coppaEnabled = Boolean.valueOf(coppaEnabledNode.getTextContent());
            }

            Node imaTrackingNode = selectNode("ImaTracking", extensionsNode);
            if (imaTrackingNode != null) {
                this.imaTracking = Boolean.valueOf(imaTrackingNode.getTextContent());
            }

            Node additionalSettingsNode = selectNode("AdditionalWebSettings", extensionsNode);
            // Each web setting is set only when its own element exists, and Boolean.valueOf reads
            // only "true" in any case as true. shouldAskPermission therefore stays true unless the
            // element says otherwise.
            if (additionalSettingsNode != null) {

                Node canZoomNode = selectNode("canZoom", additionalSettingsNode);
                if (canZoomNode != null) {
                    this.canZoom = Boolean.valueOf(canZoomNode.getTextContent());
                }
                Node canOpenExternalNode = selectNode("canOpenExternal", additionalSettingsNode);
                if (canOpenExternalNode != null) {
                    this.canOpenExternal = Boolean.valueOf(canOpenExternalNode.getTextContent());
                }
                Node canAutoPlayNode = selectNode("canAutoPlay", additionalSettingsNode);
                if (canAutoPlayNode != null) {
                    this.canAutoPlay = Boolean.valueOf(canAutoPlayNode.getTextContent());
                }
                Node canScrollNode = selectNode("canScroll", additionalSettingsNode);
                if (canScrollNode != null) {
                    this.canScroll = Boolean.valueOf(canScrollNode.getTextContent());
                }
                Node shouldAskPermissionNode = selectNode("shouldAskPermission", additionalSettingsNode);
                if (shouldAskPermissionNode != null) {
                    this.shouldAskPermission = Boolean.valueOf(shouldAskPermissionNode.getTextContent());
                }
            }
            // These string fields are stored trimmed, and only when StringUtils.isNotEmpty accepts
            // the text. Otherwise the earlier value, an empty string by default, stays.
            Node trackIdNode = selectNode("TrackId", extensionsNode);
            if (trackIdNode != null) {
                String textContent = trackIdNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.trackId = textContent.trim();
                }
            }
            Node serverUaNode = selectNode("ServerUA", extensionsNode);
            if (serverUaNode != null) {
                String textContent = serverUaNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.serverUa = textContent.trim();
                }
            }
            Node deviceIpNode = selectNode("DeviceIp", extensionsNode);
            if (deviceIpNode != null) {
                String textContent = deviceIpNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.deviceIp = textContent.trim();
                }
            }
            Node omidPartnerNode = selectNode("OMIDPartner", extensionsNode);
            if (omidPartnerNode != null) {
                String textContent = omidPartnerNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.omidPartner = textContent.trim();
                }
            }
            Node playerCapabilityNode = selectNode("PlayerCapability", extensionsNode);
            if (playerCapabilityNode != null) {
                String textContent = playerCapabilityNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.playerCapability = textContent.trim();
                }
            }
            Node inventoryStateNode = selectNode("InventoryState", extensionsNode);
            if (inventoryStateNode != null) {
                String textContent = inventoryStateNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.inventoryState = textContent.trim();
                }
            }
            Node gdprConsentNode = selectNode("GDPRConsent", extensionsNode);
            if (gdprConsentNode != null) {
                String textContent = gdprConsentNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.gdprConsent = textContent.trim();
                }
            }
            Node vastVersionsNode = selectNode("VastVersions", extensionsNode);
            if (vastVersionsNode != null) {
                String textContent = vastVersionsNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.vastVersions = textContent.trim();
                }
            }
            Node apiFrameworksNode = selectNode("APIFrameworks", extensionsNode);
            if (apiFrameworksNode != null) {
                String textContent = apiFrameworksNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.apiFrameworks = textContent.trim();
                }
            }
            Node verificationVendorsNode = selectNode("VerificationVendors", extensionsNode);
            if (verificationVendorsNode != null) {
                String textContent = verificationVendorsNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.verificationVendors = textContent.trim();
                }
            }
            Node clientUaNode = selectNode("ClientUA", extensionsNode);
            if (clientUaNode != null) {
                String textContent = clientUaNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.clientUa = textContent.trim();
                }
            }

            Node supportedExtensionNode = selectNode("SupportedExtension", extensionsNode);
            if (supportedExtensionNode != null) {
                String textContent = supportedExtensionNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.supportedExtension = textContent.trim();
                }
            }
            Node mimeTypeNode = selectNode("MimeType", extensionsNode);
            if (mimeTypeNode != null) {
                String textContent = mimeTypeNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.mimeType = textContent.trim();
                }
            }
            Node clickTypeNode = selectNode("ClickType", extensionsNode);
            if (clickTypeNode != null) {
                String textContent = clickTypeNode.getTextContent();
                if (StringUtils.isNotEmpty(textContent)) {
                    this.clickType = textContent.trim();
                }
            }
        }
        //MOAT Moat Tracking URL
        try{
            // Scans every Extension, not only Tellalin ones, for
            // AdVerifications/Verification/ViewableImpression. Each match is serialized and
            // followed by a semicolon. The builder starts from the value left by earlier hops.
            NodeList moatImpressionNodes = selectNodes("Extensions/Extension",parentNode);
            if(moatImpressionNodes != null && (moatImpressionNodes.getLength() > 0)){
                StringBuilder moatUrlsBuilder = new StringBuilder(moatImpressionXml);
                for(int index=0; index<moatImpressionNodes.getLength(); index++){
                    NodeList eachNode = selectNodes("AdVerifications/Verification/ViewableImpression",moatImpressionNodes.item(index));
                    if(eachNode != null && (eachNode.getLength() > 0)) {
                        for (int j = 0; j < eachNode.getLength(); j++) {
                            Node impressionItem = eachNode.item(j);
                            if (impressionItem != null) {
                                String imp = nodeToString(impressionItem);
                                if (StringUtils.isNotEmpty(imp)) {
                                    moatUrlsBuilder.append(imp);
                                    moatUrlsBuilder.append(";");
                                }
                            }
                        }
                    }
                }
                // When the builder holds a semicolon, its last character is removed, dropping the
                // separator after the last appended impression.
                if(moatUrlsBuilder.lastIndexOf(";") != -1 )
                    moatImpressionXml = moatUrlsBuilder.deleteCharAt(moatUrlsBuilder.length() - 1).toString();

            }
        }catch (Exception e){
            Logger.error("MOAT impression parsing error",e);
        }
        try {
            // Verifications are gathered from two places: inside an Extension and directly under
            // the InLine or Wrapper. Both go into the same list, each built by Verification from
            // its node, and each block has its own catch so one failing does not stop the other.
            NodeList verificationList = selectNodes("Extensions/Extension/AdVerifications/Verification", parentNode);
            if (verificationList != null && verificationList.getLength() > 0) {
                for (int i = 0; i < verificationList.getLength(); i++) {
                    Node verificationNode = verificationList.item(i);
                    if (verificationNode != null) {
                        Verification verification = new Verification(verificationNode);
                        verifications.add(verification);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Ad Verification parsing error", e);
        }
        try {
            NodeList verificationList = selectNodes("AdVerifications/Verification", parentNode);
            if (verificationList != null && verificationList.getLength() > 0) {
                for (int i = 0; i < verificationList.getLength(); i++) {
                    Node verificationNode = verificationList.item(i);
                    if (verificationNode != null) {
                        Verification verification = new Verification(verificationNode);
                        verifications.add(verification);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Ad Verification parsing error", e);
        }
    }

    /**
     * Creates the "Impression" list even when empty and adds each non-blank Impression text.
     * Wrapper impressions come first in the list, ahead of the inline ad's own.
     */
    public void parseImpressions(Node parentNode) {
        try {
            List impressionLst = (List) trackers.get("Impression");
            if (impressionLst == null) {
                impressionLst = new ArrayList();
                trackers.put("Impression", impressionLst);
            }
            NodeList impressions = (NodeList) xPath.evaluate("Impression", parentNode, XPathConstants.NODESET);
            for (int i = 0; i < impressions.getLength(); i++) {
                String impression = impressions.item(i).getTextContent();
                if (StringUtils.isNotBlank(impression)) {
                    impressionLst.add(new TrackingUrl(impression));
                }
            }
            Logger.debug("Impressions: {} " + impressionLst);
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Only the first ClickThrough, trimmed, or null when absent or empty.
     */
    public void parseClickThrough(Node inlineNode) {
        clickThroughUrl = selectText("VideoClicks/ClickThrough", inlineNode);
        Logger.debug("Click Through: {} " + clickThroughUrl);
    }

    /**
     * The branch is chosen by jsVpaid, so selectLinearNode must have run on the same Linear first.
     */
    public final void parseMediaFiles(Node linearNode) {
        try {
            if (!jsVpaid) // non-vpaid flow
            {
                // mp4 files take indexes 0 to n-1 in document order, and their URL text is kept
                // exactly as written.
                NodeList mp4Nodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode, XPathConstants.NODESET);
                Logger.debug("MediaNodes are {} " + mp4Nodes);
                for (int i = 0; i < mp4Nodes.getLength(); i++) {
                    Logger.debug("Media Node is {} " + mp4Nodes.item(i));
                    addMediaFile(mp4Nodes.item(i), i);
                }

                NodeList xMp4Nodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode, XPathConstants.NODESET);
                int i = 0;
                while (i < xMp4Nodes.getLength()) {
                    Node nd = xMp4Nodes.item(i);
                    // x-mp4 URLs lose the separator table on the DOM node itself before MediaFile
                    // reads it, and they are placed after the mp4 files: with two mp4 files, the
                    // first x-mp4 goes to index 2.
                    nd.setTextContent(StringUtils.replace(nd.getTextContent(), lineSeparators, emptyReplacements));
                    addMediaFile(nd, mp4Nodes.getLength() + i);
                    i++;
                }
            } else // vpaid flow
            {
                // Only JavaScript files with apiFramework VPAID are taken, indexed from 0, with
                // their text cleaned like x-mp4 URLs.
                NodeList vpaidJsNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode, XPathConstants.NODESET);
                int i = 0;
                while (i < vpaidJsNodes.getLength()) {
                    Node nd = vpaidJsNodes.item(i);
                    nd.setTextContent(StringUtils.replace(nd.getTextContent(), lineSeparators, emptyReplacements));
                    addMediaFile(nd, i);
                    i++;
                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        Logger.debug("Media Files: {} " + mediaFiles);

    }

    public final void parseAdTitle(Node inlineNode) {
        adTitle = selectText("AdTitle", inlineNode);
    }

    /**
     * Reads the lowercase skipoffset attribute of the Linear. "00:00:05" and "10%" both go through
     * parseOffset; the percentage is taken against the duration parsed just before in parseVast3.
     */
    public void parseSkipOffsetAttr(Node linear) {
        final NamedNodeMap attrs = linear.getAttributes();
        Node skipOffset = null;
        if (attrs != null) {
            skipOffset = linear.getAttributes().getNamedItem("skipoffset");
        }
        if (skipOffset != null) {
            this.setSkipOffset(skipOffset.getTextContent());
        }

    }

    /**
     * Groups the Linear's Tracking elements by event in trackers. Only "progress" events get an
     * offset, from parseOffset: with a 30 s duration, offset="25%" gives 7500 ms. A ClickTracking
     * list is always created, then filled with the non-empty VideoClicks/ClickTracking URLs.
     */
    public void parseTrackers(Node linearNode) {
        try {

            NodeList nodeList = (NodeList) xPath.evaluate("TrackingEvents/Tracking", linearNode, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String event = node.getAttributes().getNamedItem("event").getTextContent();
                Logger.debug("Node event: {} " + event);
                if (trackers.get(event) == null) {
                    trackers.put(event, new ArrayList());
                }

                TrackingUrl trackingUrl = new TrackingUrl(node.getTextContent());
                if ("progress".equalsIgnoreCase(event) && (node.getAttributes().getNamedItem("offset") != null)) {
                    trackingUrl.setOffset(parseOffset(node.getAttributes().getNamedItem("offset").getTextContent()));
                }
                ((List) trackers.get(event)).add(trackingUrl);

            }
            if (trackers.get("ClickTracking") == null) {
                trackers.put("ClickTracking", new ArrayList());
            }
            nodeList = (NodeList) xPath.evaluate("VideoClicks/ClickTracking", linearNode, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String clickTrackingUrl = node.getTextContent();
                if (StringUtils.isNotEmpty(clickTrackingUrl)) {
                    ((List) trackers.get("ClickTracking")).add(new TrackingUrl(clickTrackingUrl));
                    Logger.debug("Click Tracking: {} " + clickTrackingUrl);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        Logger.debug("Trackers: {} " + trackers);
    }

    /**
     * Returns the whole seconds of duration as a double. parseOffset multiplies by 1000 itself to
     * reach milliseconds.
     */
    public double getDurationMillis() {
        return duration.getSeconds();
    }

    // Offset given as a percentage of the duration or as hh:mm:ss, in milliseconds
    public final Double parseOffset(String offset) {
        // Blank input, or a form that is neither a percentage nor at least three colon- or
        // dot-separated parts, gives 0. "25%" with a 30 s duration gives 30 * 25 / 100 * 1000 =
        // 7500.
        if (!StringUtils.isBlank(offset)) {
            if (offset.endsWith("%")) {
                double offsetPercent = NumberUtils.parseDouble(offset.substring(0, offset.length() - 1), 0D);
                return this.getDurationMillis() * offsetPercent / 100 * 1000;
            }
            // For "00:00:05.250" the parts are 00, 00, 05 and 250. The fourth part is not used, so
            // fractional seconds are lost.
            String[] parts = offset.split(":|\\.");
            if (parts.length >= 3) {
                final Duration duration = Duration.hours(NumberUtils.parseLong(parts[0], 0L))
                        .minutes(NumberUtils.parseLong(parts[1], 0L))
                        .seconds(NumberUtils.parseLong(parts[2], 0L));
                return (double) duration.getMillis();
            }
        }
        return (double) Duration.ZERO.getMillis();

    }

    /**
     * ZERO until parseDurationNode runs on an inline Linear. Wrapper hops leave it unchanged.
     */
    public Duration duration = Duration.ZERO;
    public String bundleName = "";
    public String cpiRules = "";

    /**
     * Serialized ViewableImpression elements joined by semicolons, accumulated over hops by
     * parseExtensions.
     */
    public String moatImpressionXml = "";

    /**
     * Returns the first node matching path under rootNode. It returns null when nothing matches or
     * on any exception, including a null xPath before parse() has run.
     */
    public Node selectNode(String path, Node rootNode) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate(path, rootNode, XPathConstants.NODESET);
            if ((nodeList != null) &&
                    (nodeList.getLength() > 0)) {
                return nodeList.item(0);
            }

            return null;
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }

        return null;
    }


    /**
     * An absolute path, so this is the document's first Ad whatever node is passed.
     */
    public Node selectAd(Node rootNode) {
        return selectNode("/VAST/Ad[1]", rootNode);
    }


    /**
     * Each pass takes vastTagUri. Text starting with "http" is resolved by TimeUtils.resolveTagUri
     * and fetched with GET; anything else is parsed as XML itself. A wrapper sets vastTagUri to
     * its tag URI and returns false, so the loop fetches again. An inline ad returns true and ends
     * the loop.
     */
    public void parse(String url, Context context) {
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            xPath = xPathFactory.newXPath();
        } catch (ParserConfigurationException e) {
            Logger.error("Could not initialize the document builder factory!!", e);

            return;
        }

        vastTagUri = url;
        // Counted at the start of each pass. The loop goes on while the count is at most 5, so up
        // to six documents are read; a chain still unresolved after the sixth, with no error, gets
        // 302.
        int parseCount = 0;
        boolean insert = false;
        String vastXml = "";
        InputStream inputStream = null;
        try {
            do {
                parseCount++;

                if (vastTagUri.startsWith("http")) {
                    try {
                        this.vastTagUri = TimeUtils.resolveTagUri(this.vastTagUri, context, this);
                        Logger.debug("VastTagURI: {} " + this.vastTagUri);
                        // A failed request is logged and treated as empty content, which the check
                        // below turns into 301.
                        vastXml = HttpUtils.requestText(vastTagUri, "", HttpMethod.GET, context);
                    } catch (HttpException e) {
                        Logger.error(e);
                        vastXml = "";
                    }
                } else {
                    vastXml = vastTagUri;
                }

                // An empty wrapper tag URI, as selectWrapperUri returns when VASTAdTagURI is
                // missing, also ends here with 301.
                if (StringUtils.isEmpty(vastXml)) {
                    Logger.warn("Empty url content");
                    errorCode = 301;

                    break;
                }
                try {
                    inputStream = new ByteArrayInputStream(vastXml.getBytes(Charsets.UTF_8));
                    Document document = documentBuilder.parse(inputStream);
                    Element element = document.getDocumentElement();
                    // selectVast uses the absolute path /VAST, so only a document whose root
                    // element is VAST passes.
                    Node vastNd = selectVast(element);
                    if (vastNd != null) {
                        Logger.debug("VAST element is present");
                        int version = parseVersion(vastNd);
                        if (version != 0) {
                            Logger.debug("vast version ---- {} " + this.vastVersion);
                            // Only major versions 2, 3 and 4 have branches. Any other number sets
                            // 102, and the loop condition then ends the chain.
                            switch (version) {
                                case 2:
                                    insert = parseVast2(parseCount, element);
                                    break;
                                case 3:
                                    insert = parseVast3(parseCount, element);
                                    break;
                                case 4:
                                    insert = parseVast4(parseCount, element, context);
                                    break;
                                default:
                                    Logger.warn("incompatible vast version");
                                    errorCode = 102;
                                    break;
                            }
                            // When an extension set ImaTracking, the loop stops after this
                            // document, even if it was a wrapper.
                            if (imaTracking) {
                                break;
                            }
                        } else {
                            Logger.warn("version is absent");
                            errorCode = 102;

                            break;
                        }
                    } else {
                        Logger.warn("XML is not VAST");
                        errorCode = 101;

                        break;
                    }
                } catch (SAXException e) {
                    // A malformed document sets 100. The loop condition then ends the chain
                    // without trying another hop.
                    Logger.error("Exception: ", e);
                    errorCode = 100;
                } catch (IOException e) {
                    Logger.error("Exception: ", e);
                    errorCode = 100;
                }

            } while ((parseCount <= 5) && !insert && (errorCode == 0));

            // Reached only when every pass was a wrapper without error, which means the chain
            // needed more hops than allowed.
            if (parseCount > 5 && !insert && errorCode == 0) {
                errorCode = 302;
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error("Could not close input stream", e);
                }
            }
        }
    }

    /**
     * Replaces the entry at index when the list already has that many, otherwise appends. On an
     * empty list, index 3 lands at position 0, so indexes hold only when files are added in order.
     * A null node is ignored.
     */
    public final void addMediaFile(Node mediaFile, int index) {
        if (mediaFile == null) return;
        if (mediaFiles.size() > index)
            mediaFiles.set(index, new MediaFile(mediaFile));
        else
            mediaFiles.add(new MediaFile(mediaFile));
    }

    /**
     * Returns true when the chain should stop: an inline ad was read, or an Ad had neither Wrapper
     * nor InLine (with 300). It returns false for a wrapper, whose tag URI becomes the next
     * vastTagUri, and for a missing Ad, which also sets 303.
     */
    public final boolean parseVast2(int count, Node document) {
        boolean result = true;
        Node adNode = selectAd(document);
        if (adNode != null) {
            Logger.debug("Ad element is present");
            // Only the first document's Ad id is read, so the outermost id is kept through the
            // whole chain.
            if (count == 1) {
                parseAdId(adNode);
                Logger.debug("AD ID updated to: {} " + adId);
            }
            Node wrapperNode = getWrapperNode(adNode);
            if (wrapperNode == null) {
                Logger.debug("This is not a wrapper.");
                Node inlineNode = selectInline(adNode);
                if (inlineNode != null) {
                    Logger.debug("This is inline VAST");
                    parseImpressions(inlineNode);
                    parseErrors(inlineNode);
                    parseAdTitle(inlineNode);
                    // selectLinearNode may also set jsVpaid, which parseMediaFiles and the
                    // click-through choice below depend on.
                    Node linearNode = selectLinearNode(inlineNode);
                    if (linearNode != null) {
                        // Duration goes first so that parseTrackers and parseExtensions can turn
                        // percentage offsets into milliseconds.
                        parseDurationNode(linearNode);
                        parseTrackers(linearNode);
                        parseExtensions(inlineNode);
                        parseMediaFiles(linearNode);
                        parseAdParameters(linearNode);
                        if (jsVpaid) {
                            Logger.debug("JS Vpaid present");
                        } else {
                            parseClickThrough(linearNode);
                        }
                    } else {
                        Logger.warn("No compatible linear node");
                        errorCode = 405;
                    }
                    // Companions are read even when no compatible Linear was found and 405 was
                    // set.
                    parseCompanions(inlineNode);
                } else {
                    Logger.warn("Inline Node Absent");
                    result = true;
                    errorCode = 300;
                }
            } else {
                Logger.debug("This is a wrapper");
                // An empty result makes the next pass end with 301.
                vastTagUri = selectWrapperUri(wrapperNode);
                Logger.debug("VastTagURI: {} " + vastTagUri);
                parseImpressions(wrapperNode);
                parseErrors(wrapperNode);
                // A wrapper's first Linear is used without checking its media files; from it only
                // trackers are read here.
                Node linearNode = selectLinear(wrapperNode);
                if (linearNode != null) {
                    parseTrackers(linearNode);
                }
                parseCompanions(wrapperNode);
                parseExtensions(wrapperNode);
                result = false;
            }
        } else {
            Logger.warn("Ad element is absent");
            result = false;
            errorCode = 303;
        }
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the first matching node's text, trimmed. It returns null when there is no match,
     * when StringUtils.isNotEmpty rejects the text, or when evaluation throws.
     */
    public String selectText(String path, Node rootNode) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate(path, rootNode, XPathConstants.NODESET);
            if ((nodeList != null) &&
                    (nodeList.getLength() > 0)) {
                Logger.debug("First element value: {} " + nodeList.item(0).getTextContent());
                if (StringUtils.isNotEmpty(nodeList.item(0).getTextContent())) {
                    return nodeList.item(0).getTextContent().trim();
                }
            }

            return null;
        } catch (Exception e) {
            Logger.error("Exception: ", e);
        }

        return null;
    }

    /**
     * Stores milliseconds from parseOffset, which is 0 for a form it does not accept.
     */
    public final void setSkipOffset(String offset) {
        this.skipOffset = parseOffset(offset);
    }

    /**
     * Builds a VastIcon for each Icon whose StaticResource text, or failing that HTMLResource
     * text, is not blank. The default creative types are "image/jpg" for static and "text/html"
     * for HTML resources. Any exception is logged and ends processing of the remaining icons.
     */
    public final void parseIcons(Node linearNode) {
        try {
            final NodeList iconList = (NodeList) xPath.evaluate("Icons/Icon", linearNode, XPathConstants.NODESET);
            if (iconList != null && iconList.getLength() != 0) {
                for (int i = 0; i < iconList.getLength(); i++) {
                    final Node iconNode = iconList.item(i);
                    if (iconNode != null && iconNode.getAttributes() != null) {
                        String resourceType = "";
                        String description = "";
                        Node staticResource = selectNode("StaticResource", iconNode);
                        if (staticResource != null) {
                            resourceType = staticResource.getAttributes() != null && staticResource.getAttributes().getNamedItem("creativeType") != null ? staticResource.getAttributes().getNamedItem("creativeType").getTextContent() : "image/jpg";
                            description = staticResource.getTextContent();
                        }
                        // A StaticResource with blank text falls through to the HTMLResource,
                        // which then sets both the type and the text.
                        if (StringUtils.isBlank(description)) {
                            Node htmlResource = selectNode("HTMLResource", iconNode);
                            if (htmlResource != null) {
                                resourceType = htmlResource.getAttributes() != null && htmlResource.getAttributes().getNamedItem("creativeType") != null ? htmlResource.getAttributes().getNamedItem("creativeType").getTextContent() : "text/html";
                                description = htmlResource.getTextContent();
                            }
                        }
                        if (!StringUtils.isBlank(description)) {
                            description = description.trim();
                            final VastIcon icon = new VastIcon();
                            icon.setCreativeType(resourceType);
                            icon.setStaticResource(description);
                            // An icon is added only when it has a non-empty program attribute.
                            // Icons without one are built but dropped.
                            if (iconNode.getAttributes().getNamedItem("program") != null && StringUtils.isNotEmpty(iconNode.getAttributes().getNamedItem("program").getTextContent())) {
                                icon.setProgram(iconNode.getAttributes().getNamedItem("program").getTextContent().trim());
                                if (iconNode.getAttributes().getNamedItem("width") != null && StringUtils.isNotEmpty(iconNode.getAttributes().getNamedItem("width").getTextContent())) {
                                    icon.setWidth(iconNode.getAttributes().getNamedItem("width").getTextContent().trim());
                                }
                                if (iconNode.getAttributes().getNamedItem("height") != null && StringUtils.isNotEmpty(iconNode.getAttributes().getNamedItem("height").getTextContent())) {
                                    icon.setHeight(iconNode.getAttributes().getNamedItem("height").getTextContent().trim());
                                }
                                if (iconNode.getAttributes().getNamedItem("xPosition") != null && StringUtils.isNotEmpty(iconNode.getAttributes().getNamedItem("xPosition").getTextContent())) {
                                    icon.setXPosition(iconNode.getAttributes().getNamedItem("xPosition").getTextContent().trim());
                                }
                                if (iconNode.getAttributes().getNamedItem("yPosition") != null && StringUtils.isNotEmpty(iconNode.getAttributes().getNamedItem("yPosition").getTextContent())) {
                                    icon.setYPosition(iconNode.getAttributes().getNamedItem("yPosition").getTextContent().trim());
                                }
                                // Icon duration and offset go through parseOffset, so a percentage
                                // is taken against the Linear duration parsed so far, which is 0
                                // in a wrapper hop.
                                if (iconNode.getAttributes().getNamedItem("duration") != null) {
                                    String duration = iconNode.getAttributes().getNamedItem("duration").getTextContent();
                                    if (StringUtils.isNotEmpty(duration)) {
                                        icon.setDuration(this.parseOffset(duration.trim()));
                                    }
                                }

                                if (iconNode.getAttributes().getNamedItem("offset") != null) {
                                    String offset = iconNode.getAttributes().getNamedItem("offset").getTextContent();
                                    if (StringUtils.isNotEmpty(offset)) {
                                        icon.setOffset(this.parseOffset(offset.trim()));
                                    }
                                }
                                // adId comes from the first document of the chain, since parseAdId
                                // runs only on that one.
                                icon.setAdId(adId);
                                Node iconClicksNode = selectNode("IconClicks", iconNode);
                                if (iconClicksNode != null) {
                                    // Icon click trackers are collected only when a non-blank
                                    // IconClickThrough exists.
                                    String iconClickThruVal = selectText("IconClickThrough", iconClicksNode);
                                    if (StringUtils.isNotBlank(iconClickThruVal)) {
                                        icon.setClickThrough(iconClickThruVal.trim());
                                        final NodeList iconClickTrackerNodeList = (NodeList) xPath.evaluate("IconClickTracking", iconClicksNode, XPathConstants.NODESET);
                                        if (iconClickTrackerNodeList != null && iconClickTrackerNodeList.getLength() > 0) {
                                            final List clickTrackingUrls = icon.getClickTrackers();
                                            for (int index = 0; index < iconClickTrackerNodeList.getLength(); index++) {
                                                if (iconClickTrackerNodeList.item(index) != null) {
                                                    String iconclickTrackingUrl = iconClickTrackerNodeList.item(index).getTextContent();
                                                    if (StringUtils.isNotBlank(iconclickTrackingUrl)) {
                                                        clickTrackingUrls.add(new TrackingUrl(iconclickTrackingUrl.trim()));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                final NodeList iconViewTrackerNodeList = (NodeList) xPath.evaluate("IconViewTracking", iconNode, XPathConstants.NODESET);
                                if (iconViewTrackerNodeList != null && iconViewTrackerNodeList.getLength() > 0) {
                                    final List viewTrackingUrls = icon.getViewTrackers();
                                    for (int index = 0; index < iconViewTrackerNodeList.getLength(); index++) {
                                        if (iconViewTrackerNodeList.item(index) != null) {
                                            String viewTrackingUrl = iconViewTrackerNodeList.item(index).getTextContent();
                                            if (StringUtils.isNotBlank(viewTrackingUrl)) {
                                                viewTrackingUrls.add(new TrackingUrl(viewTrackingUrl.trim()));
                                            }
                                        }
                                    }
                                }
                                // Earlier icons whose program matches, ignoring case, are
                                // collected first and then passed to removeAll after the new icon
                                // is added. Icons from wrapper hops and from the inline ad share
                                // this list.
                                List purgeIconsList = new ArrayList();
                                for (VastIcon vastIcon : (List<VastIcon>) this.icons) {
                                    if (StringUtils.isNotEmpty(icon.getProgram()) && icon.getProgram().equalsIgnoreCase(vastIcon.getProgram())) {
                                        purgeIconsList.add(vastIcon);
                                    }
                                }
                                this.icons.add(icon);
                                this.icons.removeAll(purgeIconsList);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("Exception: ", e);
        }
    }

    /**
     * Follows the same flow and return rules as parseVast2. It adds the skipoffset attribute,
     * custom clicks and icons for the inline ad, and icons from a wrapper's first Linear.
     */
    public final boolean parseVast3(int count, Node document) {
        boolean result = true;
        Node adNode = selectAd(document);
        Logger.debug("AdNode: {} " + (adNode == null ? null : adNode.getTextContent()));
        if (adNode != null) {
            Logger.debug("Ad element is present");
            if (count == 1) {
                parseAdId(adNode);
                Logger.debug("AD ID updated to: {} " + adId);
            }
            Node wrapperNode = getWrapperNode(adNode);
            if (wrapperNode == null) {
                Logger.debug("This is inline VAST");
                Node inlineNode = selectInline(adNode);
                Logger.debug("Inline node: {} " + (inlineNode == null ? null : inlineNode.getTextContent()));
                if (inlineNode != null) {
                    Logger.debug("This is inline VAST");
                    parseImpressions(inlineNode);
                    parseErrors(inlineNode);
                    parseAdTitle(inlineNode);
                    Node linearNode = selectLinearNode(inlineNode);
                    Logger.debug("Supported linear node: {} " + (linearNode != null ? linearNode.getTextContent() : null));
                    if (linearNode != null) {
                        parseDurationNode(linearNode);
                        parseTrackers(linearNode);
                        // Runs after parseDurationNode, so a percentage skipoffset resolves
                        // against the real duration.
                        parseSkipOffsetAttr(linearNode);
                        parseExtensions(inlineNode);
                        parseMediaFiles(linearNode);
                        parseAdParameters(linearNode);
                        parseCustomClicks(linearNode);
                        if (jsVpaid) {
                            Logger.warn("JS Vpaid present");
                        } else {
                            // Icons are skipped in the JS VPAID flow, together with the
                            // click-through.
                            parseIcons(linearNode);
                            parseClickThrough(linearNode);
                        }
                    } else {
                        Logger.warn("No compatible linear node");
                        errorCode = 405;
                    }
                    parseCompanions(inlineNode);
                } else {
                    Logger.warn("Inline Node Absent");
                    result = true;
                    errorCode = 300;
                }
            } else {
                Logger.debug("This is a wrapper");
                vastTagUri = selectWrapperUri(wrapperNode);
                Logger.debug("VastTagURI: {} " + vastTagUri);
                parseImpressions(wrapperNode);
                parseErrors(wrapperNode);
                // Wrapper icons are read before the inline ones, so the program replacement in
                // parseIcons applies across hops.
                Node linearNode = selectLinear(wrapperNode);
                if (linearNode != null) {
                    parseTrackers(linearNode);
                    parseIcons(linearNode);
                }
                parseCompanions(wrapperNode);
                parseExtensions(wrapperNode);
                result = false;
            }
        } else {
            Logger.warn("Ad element is absent");
            result = false;
            errorCode = 303;
        }
        return result;
    }

    public boolean parseVast4(int count, Node document, Context context) {
        boolean result = true;
        errorCode = 102;
        return result;
    }

    public List getMediaFiles() {
        return mediaFiles;
    }

    /**
     * A relative path: the InLine child of the given Ad node.
     */
    public Node selectInline(Node rootNode) {
        return selectNode("InLine", rootNode);
    }


    /**
     * Unlike selectNode, only XPath errors are caught here, so a null xPath before parse() throws
     * NullPointerException.
     */
    public NodeList selectNodes(String path, Node rootNode) {
        try {
            return (NodeList) xPath.evaluate(path, rootNode, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        return null;
    }

    /**
     * The first video/mp4 file wins. Without one, the last video/x-mp4 seen is used, since each
     * overwrites xMp4File; failing both, the first entry. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public MediaFile getBestMediaFile() {
        MediaFile mp4File = null;
        MediaFile xMp4File = null;
        Iterator<MediaFile> it = mediaFiles.iterator();
        while(it.hasNext())
        {
            MediaFile mf = it.next();
            if("video/mp4".equalsIgnoreCase(mf.getType())){
                mp4File = mf;
                break;
            }else if("video/x-mp4".equalsIgnoreCase(mf.getType())){
                xMp4File = mf;
            }
        }
        if (mp4File != null)
        {
            return mp4File;
        }
        if (xMp4File != null)
        {
            return xMp4File;
        }
        return this.mediaFiles.get(0);
    }

    /**
     * Walks the Linear elements in order. It returns the first one with non-empty mp4 or x-mp4
     * text, otherwise the first with a JavaScript VPAID file, setting jsVpaid. A Linear with only
     * a Flash VPAID file is logged and passed over, so null comes back when nothing else qualifies
     * and the callers set 405.
     */
    public final Node selectLinearNode(Node inlineNode) {
        try {
            NodeList nodeList = (NodeList) xPath.evaluate("Creatives/Creative/Linear", inlineNode, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                String url = selectText("MediaFiles/MediaFile[@type=\"video/mp4\"]", node);
                if (url == null) {
                    url = selectText("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", node);
                }

                if (url != null) {
                    Logger.debug("Valid linear node: {} " + url);
                    return node;
                }

                url = selectText("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", node);
                if (url != null) {
                    Logger.debug("Valid JS vpaid linearNode : {} " + url);
                    jsVpaid = true;
                    return node;
                }

                url = selectText("MediaFiles/MediaFile[@type=\"application/x-shockwave-flash\" and @apiFramework=\"VPAID\" ]", node);
                if (url != null) {
                    Logger.debug("Vpaid type application/javascript : {} " + url);
                }
            }
        } catch (XPathExpressionException e) {
            Logger.error("Exception: ", e);
        }
        return null;
    }

    /**
     * Fills the VPAID HTML template from AssetDownloader with the tag. It returns an empty string
     * when vastTagUri or the template has no text. An http tag is first swapped for XML that
     * VastBuilder builds from this parser; if that throws, the URL is kept.
     */
    public String buildVpaidTag() {
        String jsVpaidUrl = vastTagUri;
        if (!StringHelper.hasText(jsVpaidUrl)) {
            return "";
        }
        String vpaidTagTemplate = AssetDownloader.vpaidHtml;
        if (!StringHelper.hasText(vpaidTagTemplate)) {
            return "";
        }
        boolean isUrlOrXml = jsVpaidUrl.startsWith("http");
        if (isUrlOrXml) {
            try {
                VastBuilder vastBuilder = new VastBuilder();
                vastBuilder.build(this);
                jsVpaidUrl = vastBuilder.toXmlString();
            } catch (Throwable e) {
                Logger.error("VPAID Wrapper to inline failed,use wrapper now ", e);
            }
        }
        // Decided again after the swap, so IS_TAG_A_URL reports what is actually inserted: "false"
        // once VastBuilder produced XML.
        isUrlOrXml = jsVpaidUrl.startsWith("http");
        if (jsVpaidUrl.contains("[TELLALIN_SESSION_ID]")) {
            final UUID activeSessionId = SessionManager.getActiveSessionId();
            jsVpaidUrl = jsVpaidUrl.replaceAll("\\[POKKT_SESSION_ID\\]", activeSessionId != null ? activeSessionId.toString() : "");
        }
        // XML tags have their newlines removed, while URLs are inserted as they are. Missing
        // analytics data becomes "{}" and a missing analytics key an empty string.
        vpaidTag = StringUtils.replace(
                vpaidTagTemplate,
                new String[]{
                        "{{IS_TAG_A_URL}}",
                        "{{VAST_TAG}}",
                        "{{MOAT_DATA}}",
                        "{{MOAT_PARTNER_CODE}}"
                }, new String[]{
                        isUrlOrXml ? "true" : "false",
                        !isUrlOrXml ? jsVpaidUrl.replaceAll("\n", "") : jsVpaidUrl,
                        StringHelper.hasText(analyticsData) ? analyticsData : "{}",
                        StringHelper.hasText(analyticsKey) ? analyticsKey : ""
                });

        return vpaidTag;
    }


    /**
     * An absolute path, so this matches only when the document root is a VAST element.
     */
    public Node selectVast(Node rootNode) {
        return selectNode("/VAST", rootNode);
    }

    /**
     * Starts as the argument to parse() and is replaced by each wrapper's VASTAdTagURI. After
     * parsing it holds the last tag read, which may be raw XML.
     */
    public String vastTagUri;

    public String selectWrapperUri(Node wrapperNd) {
        // Gives an empty string instead of null, so the next pass in parse() ends with 301 rather
        // than throwing on startsWith.
        String uri = selectText("VASTAdTagURI", wrapperNd);
        return uri != null ? uri : "";
    }

    /**
     * Stores the raw version text in vastVersion. When NumberUtils.isNumeric accepts it, returns
     * the first character as a digit: "3" gives 3, and "10" gives 1, which has no branch in
     * parse(). A rejected value or any exception returns 0.
     */
    public int parseVersion(Node vastNode) {
        String version = vastVersion = selectText("@version", vastNode);
        try {
            if (NumberUtils.isNumeric(version)) {
                return Integer.parseInt(String.valueOf(vastVersion.charAt(0)));
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * The wrapper's first Linear, chosen by position alone.
     */
    public Node selectLinear(Node wrapperNode) {
        return selectNode("Creatives/Creative/Linear[1]", wrapperNode);
    }

    /**
     * Companion objects from every hop, in the order parseCompanions added them.
     */
    public List companionAds = new ArrayList();

    public String hapticFeedback = "";

    /**
     * True only when the replay key maps to a non-empty list, which parseExtensions fills from the
     * Tellalin extension.
     */
    public boolean hasVideoEventReplay() {
        return trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getKey()) != null && ((List) trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getKey())).size() > 0;
    }

    public List hotspots = new ArrayList();

    public String gestureInfo = "";
    public boolean coppaEnabled = false;
    public boolean imaTracking = false;
    public boolean canZoom = false;
    public boolean canOpenExternal = false;
    public boolean canAutoPlay = false;
    public boolean canScroll = false;
    /**
     * These two default to true; the extension elements can only change them when present.
     */
    public boolean shouldAskPermission = true;
    public boolean omidEnabled = true;

}
