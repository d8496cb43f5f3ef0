/*
 * Holds Gson-parsed, Serializable springboard settings: product tags, optional column counts per
 * screen class, grouping, editorial products config, and an issue title mode decoded from a raw
 * string.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import java.io.Serializable

/**
 * Configuration for a Springboard
 */
data class SpringboardConfig(
    @field:SerializedName("product_tags") val productTags: List<String>,
    @field:SerializedName("issue_title") private val _issueTitle: String?,
    @field:SerializedName("columns_large_portrait") val columnsLargePortrait: Int?,
    @field:SerializedName("columns_large_landscape") val columnsLargeLandscape: Int?,
    @field:SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int?,
    @field:SerializedName("grouping") private val _grouping: String?,
    @field:SerializedName("editorial_products_config") val editorialProductsConfig: SpringboardEditorialProductsConfig?
) : Serializable {

    /**
     * Returns the type of issue title
     */
    fun getIssueTitle(): IssueTitle {
        // Matching is exact and case-sensitive, so null or any other string, such as "Product",
        // gives NONE.
        return when (_issueTitle) {
            "product" -> IssueTitle.PRODUCT
            "title" -> IssueTitle.TITLE
            else -> IssueTitle.NONE
        }
    }

    /**
     * Enum for the displaying of issue title
     */
    enum class IssueTitle {
        /**
         * NONE is the fallback for an absent or unrecognised issue_title value.
         */
        PRODUCT, TITLE, NONE
    }

}
