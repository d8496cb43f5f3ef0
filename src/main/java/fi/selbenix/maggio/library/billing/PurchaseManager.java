/*
 * Runs Play Billing purchases for one Activity through a BillingServiceConnector and reports each
 * stage to an optional Events listener. Construction at once requests details for the single and
 * bundle products ("inapp") and the subscription products ("subs"), and every notification passes
 * through postEvent, which drops events once no listener is set. purchase and updateSubscription
 * store the product as mActivePurchase once the connector reports that the flow started. The
 * connector's purchase callback, processPurchase, acts only on a result for that product, or on an
 * error with no purchases while one is pending, and on success re-fetches all purchases to report
 * them. After dispose, fetches, product updates and new purchase starts do nothing.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate;
import fi.selbenix.maggio.library.billing.operations.PurchasePreCheckResult;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PurchaseManager {
	// Callback shape used by postEvent, so each notification is written as a lambda over the
	// listener.
	public interface EventsRunnable {
		void run(PurchaseManager.Events events);
	}

	// Grouped by flow: product updates and restores post a starting event and then an outcome. A
	// purchase posts onStartPurchase, then started or start-failed, and later completed, canceled
	// or failed.
	public interface Events {
		// Single purchases
		void onSingleProductsUpdating();

		void onSingleProductsReceived(List<InAppBillingProduct> skuDetails);

		void onSingleProductsFailed();

		// Subscription
		void onSubscriptionProductsUpdating();

		void onSubscriptionProducts(List<InAppBillingProduct> products);

		void onSubscriptionProductsFailed();

		// Start purchase
		void onStartPurchase(InAppBillingProduct details);

		void onStartPurchaseFailed();

		void onPurchaseStarted();

		// Purchase result
		void onPurchaseCompleted(InAppPurchaseDescriptions purchaseInfo);

		void onPurchaseCanceled();

		void onPurchaseFailed();

		// Restoring purchases
		void onRestoreStarted();

		void onRestoreCompleted(InAppPurchaseDescriptions purchaseInfo);

		void onRestoreFailed();
	}

	private final String   mSingleProductIdentifier;
	// Package-visible; after a single-product fetch it is used to mark the matching product as a
	// bundle.
	final         String   mBundleProductIdentifier;
	private final String[] mSubscriptionProductIdentifiers;
	@Nullable
	private       Events mEvents;
	// The one product whose purchase flow is pending. It is set when the connector confirms the
	// start and cleared after processPurchase handles a result.
	@Nullable
	private       InAppBillingProduct mActivePurchase;

	public PurchaseManager(Activity activity, String singleProductIdentifier, String bundleProductIdentifier, String[] subscriptionProductIdentifiers, Events events) {

		mActivity = activity;
		mSingleProductIdentifier = singleProductIdentifier;
		mBundleProductIdentifier = bundleProductIdentifier;
		mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;
		mEvents = events;

		// The connector sends purchase updates back through processPurchase. It must be assigned
		// before the two update calls below, because they return early while it is null.
		mBillingServiceConnector = new BillingServiceConnector(mActivity, this::processPurchase);

		updateSingleProducts();
		updateSubscriptionProducts();
	}

	// Null identifiers are skipped, so with neither single nor bundle product configured the list
	// is empty and updateSingleProducts requests nothing.
	private ArrayList<String> getSingleIdentifiers() {
		ArrayList<String> products = new ArrayList<>();
		if (mSingleProductIdentifier != null) {
			products.add(mSingleProductIdentifier);
		}
		if (mBundleProductIdentifier != null) {
			products.add(mBundleProductIdentifier);
		}
		return products;
	}

	// Silently drops the event when no listener is set, for example after dispose.
	final void postEvent(EventsRunnable eventRunnable) {
		if (mEvents == null) {
			return;
		}
		eventRunnable.run(mEvents);
	}

	private void processPurchase(BillingResult billingResult, List<Purchase> purchases) {
		// A failed purchase that returns no purchase details is still processed as the expected purchase.
		// Having multiple purchases open at once is not supported, therefore if we have exactly one active purchase, it must be the
		// one we're dealing with
		boolean purchaseExpectedWithError = mActivePurchase != null && purchases == null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK;
		// For example, an error result with a null list while a purchase is pending passes here.
		// An OK result carrying some other product, or any result while nothing is pending, is
		// ignored.
		if (!purchaseMatchesExpectedPurchase(purchases) && !purchaseExpectedWithError) {
			return;
		}

		processPurchaseResult(billingResult);

		// Cleared only after a handled result, so an ignored callback leaves the pending product
		// in place.
		mActivePurchase = null;
	}

	private void processPurchaseResult(BillingResult result) {
		// Already-owned is handled like success: both re-query every purchase and report the full
		// set, not only the new item.
		switch (PurchasePreCheckResult.Companion.preCheckPurchaseResult(result)) {
			case OK:
			case ITEM_ALREADY_OWNED: {
				// If the connector has been disposed, fetchAllPurchases returns without calling
				// either method, so no outcome is posted.
				fetchAllPurchases(new FetchAllPurchasesResult() {
					@Override
					public void fetchFailed() {
						postEvent(events -> events.onPurchaseFailed());
					}

					@Override
					public void fetchedSuccessfully(InAppPurchaseDescriptions activePurchases) {
						postEvent(events -> events.onPurchaseCompleted(activePurchases));
					}
				});
				break;
			}
			case CANCELED: {
				postEvent(events -> events.onPurchaseCanceled());
				break;
			}
			default: {
				postEvent(events -> events.onPurchaseFailed());
				break;
			}
		}
	}

	// Matches only when exactly one purchase is passed and its raw JSON names exactly one product
	// id equal to the pending product's identifier.
	private boolean purchaseMatchesExpectedPurchase(@Nullable List<Purchase> purchases) {
		if (mActivePurchase == null) {
			return false;
		}

		// We expect that only one purchase is passed when we're waiting for an item to be purchased
		if (purchases == null) {
			return false;
		}
		if (purchases.size() != 1) {
			return false;
		}

		Purchase purchase = purchases.get(0);

		ArrayList<String> productIds = new ArrayList<>();
		JSONObject originalJson;
		try {
			// Ids are read from the purchase's raw JSON, and JSON that fails to parse counts as a
			// mismatch.
			originalJson = new JSONObject(purchase.getOriginalJson());
		} catch (JSONException e) {
			return false;
		}
		// The "productIds" array is preferred, with "productId" as the fallback. If neither key is
		// present the list stays empty and the size check below fails.
		if (originalJson.has("productIds")) {
			JSONArray productIdsArray = originalJson.optJSONArray("productIds");
			if (productIdsArray != null) {
				for (int i = 0; i < productIdsArray.length(); i++) {
					productIds.add(productIdsArray.optString(i));
				}
			}
		} else if (originalJson.has("productId")) {
			productIds.add(originalJson.optString("productId"));
		}

		// For example, a purchase listing two ids is rejected even if one of them is the pending
		// product.
		if (productIds.size() != 1) {
			return false;
		}

		return productIds.get(0).equals(mActivePurchase.identifier);
	}

	// Returns early after dispose, because the connector is then null.
	private void updateSingleProducts() {
		if (mBillingServiceConnector == null) {
			return;
		}
		ArrayList<String> singleIdentifiers = getSingleIdentifiers();
		if (singleIdentifiers.size() > 0) {
			postEvent(events -> events.onSingleProductsUpdating());
			mBillingServiceConnector.updateProductDetails("inapp", singleIdentifiers, new ProductDetailsUpdate.UpdateProductsResult() {
				@Override
				public void productsUpdated(List<InAppBillingProduct> products) {
					// Bundle status is marked here because the fetched details do not carry it. It
					// has to be set before the list reaches the listener so that
					// getTypeForAnalytics reports "bundle".
					for (InAppBillingProduct product : products) {
						if (product.identifier.equals(mBundleProductIdentifier)) {
							product.setBundleProduct(true);
						}
					}
					postEvent(events -> events.onSingleProductsReceived(products));
				}

				@Override
				public void productUpdateFailed() {
					Log.error("Couldn't get info for product.");
					postEvent(events -> events.onSingleProductsFailed());
				}
			});
		}
	}

	private void updateSubscriptionProducts() {
		if (mBillingServiceConnector == null) {
			return;
		}
		// A null array skips the request and its events. An empty array still posts
		// onSubscriptionProductsUpdating and requests no ids.
		if (mSubscriptionProductIdentifiers != null) {
			postEvent(events -> events.onSubscriptionProductsUpdating());
			ArrayList<String> subscriptionIdentifiers = new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
			mBillingServiceConnector.updateProductDetails("subs", subscriptionIdentifiers, new ProductDetailsUpdate.UpdateProductsResult() {
				@Override
				public void productsUpdated(List<InAppBillingProduct> products) {
					postEvent(events -> events.onSubscriptionProducts(products));
				}

				@Override
				public void productUpdateFailed() {
					Log.error("Couldn't get info for subscription products.");
					postEvent(events -> events.onSubscriptionProductsFailed());
				}
			});
		}
	}

	// Nulling the connector, activity and listener makes fetches, updates and new purchase starts
	// do nothing, and makes postEvent drop events.
	public void dispose() {
		mBillingServiceConnector.dispose();
		mBillingServiceConnector = null;

		mActivity = null;
		mEvents = null;
	}

	// Delegates to the connector. After dispose it returns without calling either result method.
	public void fetchAllPurchases(FetchAllPurchasesResult result) {
		if (mBillingServiceConnector == null) {
			return;
		}
		mBillingServiceConnector.fetchAllPurchases(result);
	}

	@SuppressLint("CheckResult")
	public void purchase(InAppBillingProduct product) {
		// Needs a connector, an activity and a listener. If any is missing, nothing is posted and
		// no flow starts.
		if (mBillingServiceConnector != null && mActivity != null) {
			Events events = mEvents;
			if (events != null) {
				events.onStartPurchase(product);
				// The product becomes the pending purchase only when the connector reports that
				// the flow started, and it replaces any earlier pending product.
				mBillingServiceConnector.startPurchase(mActivity, product).subscribe((started, error) -> {
					if (started) {
						mActivePurchase = product;
						mEvents.onPurchaseStarted();
					} else {
						mEvents.onStartPurchaseFailed();
					}
				});
			}
		}
	}

	// Unlike a purchase this needs no pending product, and it reports every current purchase.
	// After dispose both the start event and the fetch are dropped.
	public void restorePurchases() {
		postEvent(events -> events.onRestoreStarted());
		fetchAllPurchases(new FetchAllPurchasesResult() {
			@Override
			public void fetchFailed() {
				postEvent(events -> events.onRestoreFailed());
			}

			@Override
			public void fetchedSuccessfully(InAppPurchaseDescriptions activePurchases) {
				postEvent(events -> events.onRestoreCompleted(activePurchases));
			}
		});

	}

	// Assigned in the constructor and set to null in dispose; the null checks elsewhere rely on
	// this.
	private Activity          mActivity;
	private BillingServiceConnector mBillingServiceConnector;

	// Follows the same steps as purchase, but starts a subscription change for the given purchase
	// token. The new product becomes the pending purchase, so the result is matched against its
	// identifier.
	@SuppressLint("CheckResult")
	public void updateSubscription(InAppBillingProduct newProduct, String purchaseToken) {
		if (mBillingServiceConnector != null && mActivity != null) {
			Events events = mEvents;
			if (events != null) {
				events.onStartPurchase(newProduct);
				mBillingServiceConnector.startSubscriptionUpdate(mActivity, newProduct, purchaseToken)
					.subscribe((started, error) -> {
						if (started) {
							mActivePurchase = newProduct;
							mEvents.onPurchaseStarted();
						} else {
							mEvents.onStartPurchaseFailed();
						}
					});
			}
		}
	}
}
