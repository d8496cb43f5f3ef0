/*
 * Holds the in-app purchase product data read by Gson: a single product id, a bundle product,
 * subscription groups that list product ids, and subscription products with their kind, term in
 * months, auto-renewal flag and tags. The toString methods build short text summaries of these
 * values.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    @SerializedName("bundle_product")
    public String bundleProduct;
    @SerializedName("purchases_description")
    public String purchasesDescription;
    @SerializedName("single_product_id")
    public String singleProductIdentifier;
    @SerializedName("subscription_groups")
    public SubscriptionGroup[] subscriptionGroups;
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    public static class SubscriptionGroup {
        @SerializedName("product_ids")
        public String[] productIds;
    }

    public String toString() {
        // Only the single product id and the bundle product are included; the description and both
        // arrays are left out. The bundle value is quoted and the single id is not, e.g.
        // IapProducts {singleProductIdentifier=x, bundleProduct='y'}.
        StringBuilder sb = new StringBuilder("IapProducts {singleProductIdentifier=");
        sb.append(this.singleProductIdentifier);
        sb.append(", bundleProduct='");
        sb.append(this.bundleProduct);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class SubscriptionProduct {
        public boolean autorenewing;
        public String identifier;
        public String kind;
        public int months;
        @SerializedName("product_tags")
        public String[] productTags;

        public String toString() {
            // Arrays.toString prints "null" for a missing tag array and [a, b] for two tags,
            // giving text such as SubscriptionProducts{kind='k', identifier='id',
            // autorenewing=true, months=12, productTags=[a, b]}.
            StringBuilder sb = new StringBuilder();
            sb.append("SubscriptionProducts{");
            sb.append("kind='");
            sb.append(this.kind);
            sb.append('\'');
            sb.append(", identifier='");
            sb.append(this.identifier);
            sb.append('\'');
            sb.append(", autorenewing=");
            sb.append(this.autorenewing);
            sb.append(", months=");
            sb.append(this.months);
            sb.append(", productTags=");
            sb.append(Arrays.toString(this.productTags));
            sb.append('}');
            return sb.toString();
        }
    }
}
