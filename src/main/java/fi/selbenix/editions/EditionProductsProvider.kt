package fi.selbenix.editions

/**
 * Lists the products of the catalogue.
 */
public interface EditionProductsProvider {
    /**
     * A null list means the products could not be had.
     */
    public fun products(callback: (List<EditionProduct>?) -> Unit)
}
