/*
 * Queries the billing client for details of a list of product identifiers and reports the outcome
 * through an UpdateProductsResult callback. updateProductDetails builds one query entry per
 * identifier, all with the same product type, and passes a listener to queryProductDetailsAsync.
 * The listener hands the response to ParseProductDetails, and the parsed products are reordered to
 * match the requested identifier order. Success and failure callbacks are posted to the UI
 * executor. An empty identifier list is the exception: it is answered at once on the calling
 * thread with an empty list.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetailsUpdate {

    /**
     * Callback for a product query; each response handled by handleProductDetailsResponse leads to
     * a call of one of these two methods on the UI executor.
     */
    public interface UpdateProductsResult {
        void productUpdateFailed();

        void productsUpdated(List<InAppBillingProduct> products);
    }

    private static void notifyProductsUpdated(
            UpdateProductsResult result,
            List<InAppBillingProduct> products
    ) {
        result.productsUpdated(products);
    }

    private static void handleProductDetailsResponse(ArrayList<String> productIdentifiers,
                                                     UpdateProductsResult result,
                                                     BillingResult billingResult,
                                                     List<ProductDetails> details) {
        // A null result from the parser is treated as a failed query, while any non-null list,
        // even an empty one, counts as success.
        List<InAppBillingProduct> availableProducts =
                ParseProductDetails.parseProductResult(billingResult.getResponseCode(), details);
        if (availableProducts != null) {
            // Sorting happens on the thread that delivers the billing response, and only the
            // finished list is handed to the UI executor.
            postSuccess(result, sortProducts(productIdentifiers, availableProducts));
        } else {
            postFailure(result);
        }
    }

    private static void postFailure(UpdateProductsResult updateProductsResult) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(updateProductsResult::productUpdateFailed);
    }

    private static void postSuccess(UpdateProductsResult updateProductsResult,
                                    List<InAppBillingProduct> available) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(
                () -> notifyProductsUpdated(updateProductsResult, available));
    }

    // Orders the products in the order of the requested identifiers
    private static List<InAppBillingProduct> sortProducts(List<String> productIdentifiers,
                                                          List<InAppBillingProduct> touseedProducts) {
        // Identifiers with no matching parsed product are dropped, and a repeated identifier adds
        // its product again; for requested [b, a] and parsed [a, b] the result is [b, a]. The
        // nested loops make the cost the product of the two list sizes.
        ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();
        for (String productId : productIdentifiers) {
            for (InAppBillingProduct touseedProduct : touseedProducts) {
                if (productId.equals(touseedProduct.identifier)) {
                    sortedProducts.add(touseedProduct);
                    // Only the first parsed product with a given identifier is taken for each
                    // requested identifier.
                    break;
                }
            }
        }
        return sortedProducts;
    }

    public static void updateProductDetails(
            BillingClient billingClient,
            String productTyp,
            final ArrayList<String> productIdentifiers,
            final UpdateProductsResult result) {
        // Returns before any query or thread switch, so in this case the callback runs
        // synchronously on the caller's thread.
        if (productIdentifiers.isEmpty()) {
            result.productsUpdated(Collections.emptyList());
            return;
        }
        Log.debug("Updating products:");
        for (String productIdentifier : productIdentifiers) {
            Log.debug(productIdentifier);
        }

        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String identifier : productIdentifiers) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(identifier)
                            .setProductType(productTyp)
                            .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // The listener holds the caller's list itself, so changes the caller makes to that list
        // before the response arrives affect the sorting.
        final ProductDetailsResponseListener detailsResponseListener =
                (billingResult, productDetailsList) -> handleProductDetailsResponse(
                        productIdentifiers,
                        result,
                        billingResult,
                        productDetailsList);

        billingClient.queryProductDetailsAsync(params, detailsResponseListener);
    }
}
