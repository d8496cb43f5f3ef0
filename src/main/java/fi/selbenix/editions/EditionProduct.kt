/*
 * Lets code refer to EditionsProduct by the name EditionProduct.
 */
package fi.selbenix.editions

public typealias EditionProduct = EditionsProduct
