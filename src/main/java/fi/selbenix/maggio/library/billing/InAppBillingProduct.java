/*
 * Wraps a Play Billing ProductDetails as a flat value object. Price, currency, title and
 * description come from its one-time offer or, if it has none, from the first pricing phase of its
 * first subscription offer. Equality and hashing cover the copied identifier, type, price fields,
 * title and description, but not the offer token, the bundle flag or the source details. The
 * bundle flag is not read from the details: callers set it after construction, and it only changes
 * getTypeForAnalytics for "inapp" products. The analytics helpers turn the micro-unit price into a
 * two-decimal amount and the type into a readable label.
 */
package fi.selbenix.maggio.library.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InAppBillingProduct {
	/** The store product ID */
	public final String identifier;

	/** Product type, either "inapp" or "subs" */
	public final String type;

	/** Localized product price */
	public final String price;

	/** Raw price value in micro-units (millionth of given currency) */
	public final long priceAmountMicros;

	/** Currency code in ISO-4217 format */
	public final String priceCurrencyCode;

	/** The subscription offer token, null for one-time products */
	public final String subscriptionOfferToken;

	/** Humanly readable product title, if available */
	public final String title;

	/** Human readable product description, if available */
	public final String description;

	/** The product details object this product was created from */
	public final ProductDetails productDetails;

	/**
	 * Unlike the other fields this is mutable, and it stays false until setBundleProduct is
	 * called. It is not part of equals or hashCode, so changing it does not move the product to a
	 * different hash bucket.
	 */
	private boolean mIsBundleProduct;

	public InAppBillingProduct(ProductDetails details) {

		this.identifier = details.getProductId();
		this.type = details.getProductType();
		// When both kinds of offer details are present, the one-time offer wins, and the
		// subscription offer token stays null in this branch.
		if (details.getOneTimePurchaseOfferDetails() != null) {
			ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();

			this.price = offerDetails.getFormattedPrice();
			this.priceAmountMicros = offerDetails.getPriceAmountMicros();
			this.priceCurrencyCode = offerDetails.getPriceCurrencyCode();
			this.subscriptionOfferToken = null;

		} else if (details.getSubscriptionOfferDetails() != null) {
			ProductDetails.SubscriptionOfferDetails offerDetails = (ProductDetails.SubscriptionOfferDetails) details.getSubscriptionOfferDetails().get(0); //Always choose first (and presumably only) offer
			ProductDetails.PricingPhase pricingPhase = (ProductDetails.PricingPhase) offerDetails.getPricingPhases().getPricingPhaseList().get(0); //Always choose first (and presumably only) pricing phase

			// The price comes from the first phase only, so for a subscription whose first phase
			// is an introductory or free phase, these fields hold that phase's price and not a
			// later phase's price.
			this.price = pricingPhase.getFormattedPrice();
			this.priceAmountMicros = pricingPhase.getPriceAmountMicros();
			this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
			this.subscriptionOfferToken = offerDetails.getOfferToken();

		} else throw new IllegalStateException("no valid products");


		this.title = details.getTitle();
		this.description = details.getDescription();

		this.productDetails = details;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InAppBillingProduct product = (InAppBillingProduct) o;

		// The offer token and the wrapped details are not compared, so products built from
		// different ProductDetails objects with the same copied values are equal.
		if (priceAmountMicros != product.priceAmountMicros) return false;
		if (!identifier.equals(product.identifier)) return false;
		if (!type.equals(product.type)) return false;
		if (!price.equals(product.price)) return false;
		if (!priceCurrencyCode.equals(product.priceCurrencyCode)) return false;
		if (!title.equals(product.title)) return false;
		return description.equals(product.description);
	}

	@Override
	public int hashCode() {
		int result = identifier.hashCode();
		result = 31 * result + type.hashCode();
		result = 31 * result + price.hashCode();
		// Folds the 64-bit micros into an int by XORing the high and low halves, the same mix
		// Long.hashCode uses.
		result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
		result = 31 * result + priceCurrencyCode.hashCode();
		result = 31 * result + title.hashCode();
		result = 31 * result + description.hashCode();
		return result;
	}

	/**
	 * Divides micros by one million, keeping two decimals and rounding half to even. For example,
	 * 1_990_000 gives 1.99, and 1_245_000 (1.245) rounds to 1.24 because 4 is even.
	 */
	public BigDecimal getPriceForAnalytics() {
		return new BigDecimal(priceAmountMicros)
			.divide(new BigDecimal(1_000_000), 2, RoundingMode.HALF_EVEN);
	}

	public String getTypeForAnalytics() {
		// Any type other than "subs" or "inapp" throws, so this must only be called for products
		// of those two types.
		switch (type) {
			case "subs":
				return "subscription";
			case "inapp":
				return isBundleProduct() ? "bundle" : "single";
			default:
				throw new IllegalStateException("unknown product type");
		}
	}

	public boolean isBundleProduct() {
		return mIsBundleProduct;
	}

	public boolean isSubscription() {
		// Reads the wrapped details, not the type field or the offer token, and a null list and an
		// empty list both count as not a subscription.
		if (productDetails.getSubscriptionOfferDetails() == null) {
			return false;
		}
		return productDetails.getSubscriptionOfferDetails().size() > 0;
	}

	public void setBundleProduct(boolean isBundleProduct) {
		mIsBundleProduct = isBundleProduct;
	}

	@Override
	public String toString() {
		// Leaves out the offer token, the bundle flag and the details object.
		return "InAppBillingProduct{" +
			"identifier='" + identifier + '\'' +
			", type='" + type + '\'' +
			", price='" + price + '\'' +
			", priceAmountMicros='" + priceAmountMicros + '\'' +
			", priceCurrencyCode='" + priceCurrencyCode + '\'' +
			", title='" + title + '\'' +
			", description='" + description + '\'' +
			'}';
	}
}
