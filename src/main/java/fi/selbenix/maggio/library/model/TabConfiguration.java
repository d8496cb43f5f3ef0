/*
 * Holds one tab's configuration as Gson fills it from JSON, with getters that turn raw or older
 * fields into the values callers use. getIdentifier, getProductTags and getPinning derive their
 * results on each call, while getSpringboardConfig stores its first non-null answer in
 * _springboardConfig. isNewsTab classifies a tab as a plain news feed from the feed config and the
 * tag fields. equals and hashCode compare arrays by content and every other field by value, the
 * cache included.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TabConfiguration {

    /**
     * Read through getIdentifier, which falls back to a value derived from name when this is null.
     */
    private String identifier;
    public String name;
    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;
    @SerializedName("organization_tag")
    public String organizationTag;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("product_tags")
    public String[] productTags;
    public UrlContent urlContent;

    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;

    /**
     * Gson reads this through RawJsonAdapter rather than its default string handling.
     */
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;

    /**
     * Raw pinning string; getPinning turns it into one of the PINNING_ constants.
     */
    public String pinning;

    /**
     * Source-only marker on getPinning's int result; it has no members and is dropped from the
     * compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {
    }

    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;
    @SerializedName("main_product_tags")
    public String[] mainProductTags;
    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;

    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;
    /**
     * Older form of springboardConfig; used only when springboardConfig is absent.
     */
    @SerializedName("springboard_tabs")
    public String[] springboardTabs;

    @SerializedName("springboard_config")
    public SpringboardConfig springboardConfig;
    /**
     * Memo for getSpringboardConfig; it stays null while neither springboard source is set, so
     * each such call checks both sources again.
     */
    private SpringboardConfig _springboardConfig;

    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;

    @SerializedName("title")
    public String title;

    public static final int PINNING_NONE = 0;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_RIGHT = 2;

    /**
     * An explicit identifier wins; otherwise name is lowercased with Locale.ROOT and its space
     * characters removed, so "Top News" yields "topnews". With neither set, a new random UUID is
     * returned and not stored, so two calls give different values.
     */
    public String getIdentifier() {
        if (identifier == null)
        {
            if (name == null) {
                return UUID.randomUUID().toString();
            } else {
                return name.toLowerCase(Locale.ROOT).replace(" ", "");
            }
        }
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The plural tags take precedence even when the array is empty; a lone productTag is wrapped
     * in a new one-element array, so "sport" gives {"sport"}; with neither set, the result is
     * null.
     */
    public String[] getProductTags() {
        if (productTags != null) {
            return productTags;
        }

        if (productTag != null) {
            return new String[]{productTag};
        }

        return null;
    }

    /**
     * The order is cache, then springboard_config, then the legacy springboard_tabs; the first
     * non-null result is kept in _springboardConfig and returned on later calls even if the source
     * fields change afterwards.
     */
    public SpringboardConfig getSpringboardConfig() {
        if (_springboardConfig != null) {
            return _springboardConfig;
        }

        if (springboardConfig != null) {
            _springboardConfig = springboardConfig;
            return _springboardConfig;
        }

        if (springboardTabs != null) {
            // The legacy tab list becomes the first constructor argument and the other six are
            // left null.
            _springboardConfig = new SpringboardConfig(Arrays.asList(springboardTabs),
                    null, null, null, null, null, null);
            return _springboardConfig;
        }

        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "Left", null or any other string gives
     * PINNING_NONE.
     */
    @Pinning
    public int getPinning() {
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        } else {
            return PINNING_NONE;
        }
    }

    @SuppressWarnings({"RedundantIfStatement", "BooleanMethodIsAlwaysInverted"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabConfiguration that = (TabConfiguration) o;
        if (!Arrays.equals(mainProductTags, that.mainProductTags)) return false;
        if (!Objects.equals(identifier, that.identifier)) return false;
        if (!Objects.equals(name, that.name)) return false;
        if (!Objects.equals(title, that.title)) return false;
        if (!Arrays.equals(secondaryProductTags, that.secondaryProductTags)) return false;
        if (!Objects.equals(productTag, that.productTag)) return false;
        if (!Arrays.equals(productTags, that.productTags)) return false;
        if (!Objects.equals(organizationTag, that.organizationTag)) return false;
        if (!Objects.equals(newsFeedConfig, that.newsFeedConfig)) return false;
        if (!Objects.equals(urlContent, that.urlContent)) return false;
        if (!Arrays.equals(publishDateAdditionalSecondaryProductTags, that.publishDateAdditionalSecondaryProductTags)) return false;
        if (!Objects.equals(publishDateTimezone, that.publishDateTimezone)) return false;
        if (!Arrays.equals(springboardTabs, that.springboardTabs)) return false;
        if (!Objects.equals(springboardConfig, that.springboardConfig)) return false;
        if (!Objects.equals(pinning, that.pinning)) return false;
        if (!Objects.equals(editorialPicksConfiguration, that.editorialPicksConfiguration))
            return false;
        if (!Objects.equals(analyticsData, that.analyticsData)) return false;
        if (!Objects.equals(relatedPushTopicId, that.relatedPushTopicId)) return false;
        if (!Objects.equals(_springboardConfig, that._springboardConfig)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Non-array fields go through Objects.hash and each array is folded in by content with the
        // factor 31, covering the same fields that equals compares.
        int result = Objects.hash(identifier, name, title, productTag, organizationTag, newsFeedConfig, urlContent, publishDateTimezone, springboardConfig, pinning, editorialPicksConfiguration, analyticsData, relatedPushTopicId, _springboardConfig);
        result = 31 * result + Arrays.hashCode(mainProductTags);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        return result;
    }

    @Override
    public String toString() {
        // relatedPushTopicId and _springboardConfig are left out of this text.
        return "TabConfiguration{" +
                "mainProductTags=" + Arrays.toString(mainProductTags) +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
                ", productTag='" + productTag + '\'' +
                ", productTags=" + Arrays.toString(productTags) +
                ", organizationTag='" + organizationTag + '\'' +
                ", newsFeedConfig=" + newsFeedConfig +
                ", urlContent='" + urlContent + '\'' +
                ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(publishDateAdditionalSecondaryProductTags) +
                ", publishDateTimezone='" + publishDateTimezone + '\'' +
                ", springboardTabs=" + Arrays.toString(springboardTabs) +
                ", springboardConfig=" + springboardConfig +
                ", pinning='" + pinning + '\'' +
                ", editorialPicksConfiguration=" + editorialPicksConfiguration +
                ", analyticsData='" + analyticsData + '\'' +
                '}';
    }

    /**
     * True only when newsFeedConfig is set and productTags, productTag, mainProductTags and
     * secondaryProductTags are all null; a present but empty array still makes it false.
     */
    public boolean isNewsTab() {
        return ((null != newsFeedConfig) && (null == getProductTags())
                && (null == productTag)
                && (null == mainProductTags)
                && (null == secondaryProductTags));
    }
}
