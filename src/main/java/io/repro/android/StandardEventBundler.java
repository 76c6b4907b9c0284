/*
 * Turns each kind of standard tracking event into a StandardEventBundle, which holds an event type
 * tag, a map of the recognised fields under snake_case keys, and a map of the caller's free-form
 * extras. Every bundle method follows the same path. It takes the given properties object, or a
 * newly constructed one, and copies each field whose is...Set() check passes into a fresh HashMap.
 * It then passes the properties object to pullOutExtrasFromProperties, which filters its extras
 * against that type's standard keys. Overloads taking a plain String or double wrap it in
 * StringProperty or DoubleProperty and delegate; the methods are static and share no state.
 */
package io.repro.android;

import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bundles standard event parameters to a form of properties and extras.
 */
public class StandardEventBundler {

    /**
     * Result holder for one event; the fields are final and both maps are stored as passed, and
     * the bundle methods always pass freshly built HashMaps.
     */
    public static class StandardEventBundle {
        public final EventProtocol.EventType type;
        public final Map<String, Object> properties;
        public final Map<String, Object> extras;

        public StandardEventBundle(EventProtocol.EventType type, Map<String, Object> properties, Map<String, Object> extras) {
            this.type = type;
            this.properties = properties;
            this.extras = extras;
        }
    }

    public static StandardEventBundle bundleViewContent(StringProperty contentId, ViewContentProperties props) {

        // Works on props.clone() rather than on props itself, and substitutes a newly constructed
        // ViewContentProperties when props is null, so no later line needs a null check on
        // bundleProps.
        ViewContentProperties bundleProps = props == null ? new ViewContentProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        // contentId is a separate argument here, not part of props, and is dropped both when the
        // reference is null and when isSet() is false; an unset field never appears as a key
        // mapped to null.
        if (contentId != null && contentId.isSet()) bundlePropsMap.put("content_id", contentId.getValue());
        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());

        // Extras are built last and kept in their own map, so a standard key placed in extras
        // cannot overwrite or duplicate an entry of bundlePropsMap.
        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardViewContent,
                bundlePropsMap,
                extras);
    }

    /**
     * Convenience overload that wraps the raw string in a StringProperty, so the null and isSet()
     * checks of the main overload decide whether content_id is emitted.
     */
    public static StandardEventBundle bundleViewContent(String contentId, ViewContentProperties props) {
        return bundleViewContent(new StringProperty(contentId), props);
    }

    /**
     * Search reads content_id from SearchProperties rather than from an argument, and adds
     * search_string to the value, currency and category fields.
     */
    public static StandardEventBundle bundleSearch(SearchProperties props) {

        SearchProperties bundleProps = props == null ? new SearchProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());
        if (bundleProps.isContentIdSet()) bundlePropsMap.put("content_id", bundleProps.getContentId());
        if (bundleProps.isSearchStringSet()) bundlePropsMap.put("search_string", bundleProps.getSearchString());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardSearch,
                bundlePropsMap,
                extras);
    }

    /**
     * Same shape as bundleViewContent; only the properties type and the event type tag differ.
     */
    public static StandardEventBundle bundleAddToCart(StringProperty contentId, AddToCartProperties props) {

        AddToCartProperties bundleProps = props == null ? new AddToCartProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (contentId != null && contentId.isSet()) bundlePropsMap.put("content_id", contentId.getValue());
        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardAddToCart,
                bundlePropsMap,
                extras);
    }

    public static StandardEventBundle bundleAddToCart(String contentId, AddToCartProperties props) {
        return bundleAddToCart(new StringProperty(contentId), props);
    }

    /**
     * Unlike add-to-cart, the content id here comes from the properties object through
     * isContentIdSet(), so there is no contentId argument.
     */
    public static StandardEventBundle bundleAddToWishlist(AddToWishlistProperties props) {

        AddToWishlistProperties bundleProps = props == null ? new AddToWishlistProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());
        if (bundleProps.isContentIdSet()) bundlePropsMap.put("content_id", bundleProps.getContentId());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardAddToWishList,
                bundlePropsMap,
                extras);
    }

    /**
     * Adds num_items to the usual fields; for example a checkout with only value, currency and a
     * number of items set yields exactly the keys value, currency and num_items.
     */
    public static StandardEventBundle bundleInitiateCheckout(InitiateCheckoutProperties props) {

        InitiateCheckoutProperties bundleProps = props == null ? new InitiateCheckoutProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());
        if (bundleProps.isContentIdSet()) bundlePropsMap.put("content_id", bundleProps.getContentId());
        if (bundleProps.isNumItemsSet()) bundlePropsMap.put("num_items", bundleProps.getNumItems());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardInitiateCheckout,
                bundlePropsMap,
                extras);
    }

    /**
     * Payment info has no content_name field, so only value, currency, content_category and
     * content_id can appear in the property map.
     */
    public static StandardEventBundle bundleAddPaymentInfo(AddPaymentInfoProperties props) {

        AddPaymentInfoProperties bundleProps = props == null ? new AddPaymentInfoProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());
        if (bundleProps.isContentIdSet()) bundlePropsMap.put("content_id", bundleProps.getContentId());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardAddPaymentInfo,
                bundlePropsMap,
                extras);
    }

    /**
     * value, currency and content_id come only from the explicit arguments, each dropped when null
     * or unset; from props only content_name, content_category, num_items and the extras are read.
     */
    public static StandardEventBundle bundlePurchase(StringProperty contentId, DoubleProperty value, StringProperty currency, PurchaseProperties props) {
        PurchaseProperties bundleProps = props == null ? new PurchaseProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (contentId != null && contentId.isSet()) bundlePropsMap.put("content_id", contentId.getValue());
        if (value != null && value.isSet()) bundlePropsMap.put("value", value.getValue());
        if (currency != null && currency.isSet()) bundlePropsMap.put("currency", currency.getValue());

        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());
        if (bundleProps.isNumItemsSet()) bundlePropsMap.put("num_items", bundleProps.getNumItems());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardPurchase,
                bundlePropsMap,
                extras);
    }

    /**
     * Primitive overload: value is always wrapped in a new DoubleProperty, so the null check in
     * the main overload never drops it, and only that object's isSet() decides whether "value" is
     * emitted.
     */
    public static StandardEventBundle bundlePurchase(String contentId, double value, String currency, PurchaseProperties props) {
        return bundlePurchase(new StringProperty(contentId), new DoubleProperty(value), new StringProperty(currency), props);
    }

    /**
     * Share carries no monetary fields; service_name is the field specific to this event.
     */
    public static StandardEventBundle bundleShare(ShareProperties props) {

        ShareProperties bundleProps = props == null ? new ShareProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentIdSet()) bundlePropsMap.put("content_id", bundleProps.getContentId());
        if (bundleProps.isServiceNameSet()) bundlePropsMap.put("service_name", bundleProps.getServiceName());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardShare,
                bundlePropsMap,
                extras);
    }

    /**
     * Lead uses the common value, currency, content_name and content_category fields and no
     * content id.
     */
    public static StandardEventBundle bundleLead(LeadProperties props) {

        LeadProperties bundleProps = props == null ? new LeadProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isContentCategorySet())
            bundlePropsMap.put("content_category", bundleProps.getContentCategory());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardLead,
                bundlePropsMap,
                extras);
    }

    /**
     * Registration has no category or content id; status is the field specific to this event.
     */
    public static StandardEventBundle bundleCompleteRegistration(CompleteRegistrationProperties props) {

        CompleteRegistrationProperties bundleProps = props == null ? new CompleteRegistrationProperties() : props.clone();
        Map<String, Object> bundlePropsMap = new HashMap<>();

        if (bundleProps.isValueSet()) bundlePropsMap.put("value", bundleProps.getValue());
        if (bundleProps.isCurrencySet()) bundlePropsMap.put("currency", bundleProps.getCurrency());
        if (bundleProps.isContentNameSet()) bundlePropsMap.put("content_name", bundleProps.getContentName());
        if (bundleProps.isStatusSet()) bundlePropsMap.put("status", bundleProps.getStatus());

        Map<String, Object> extras = pullOutExtrasFromProperties(bundleProps);

        return new StandardEventBundle(EventProtocol.EventType.EventTypeStandardCompleteRegistration,
                bundlePropsMap,
                extras);
    }

    /**
     * Builds the extras map for any properties type. Each entry of getExtras() whose key appears
     * in getStandardKeys() is skipped with an info log that points at the dedicated property, and
     * every other entry is copied into a new HashMap. For example, with extras {"value": 5,
     * "color": "red"} and "value" among the standard keys, the result is {"color": "red"}. A null
     * extras map gives an empty map, never null.
     */
    private static Map<String, Object> pullOutExtrasFromProperties(StandardEventProperties bundleProps) {

        // The array is viewed as a List so contains() can be used; each extras entry costs a
        // linear scan of the standard keys.
        List<String> standardKeys = Arrays.asList(bundleProps.getStandardKeys());
        Map<String, Object> propsExtras = bundleProps.getExtras();
        Map<String, Object> extras = new HashMap<>();
        if (propsExtras != null) {
            for (Map.Entry<String, Object> entry : propsExtras.entrySet()) {
                if (standardKeys.contains(entry.getKey())) {
                    Log.i("Ignoring \"" + entry.getKey() + "\" key in extras property: " +
                            "Use \"" + entry.getKey() + "\" property of \"" + bundleProps.getClass().getSimpleName() + "\".");
                } else {
                    extras.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return extras;
    }
}
