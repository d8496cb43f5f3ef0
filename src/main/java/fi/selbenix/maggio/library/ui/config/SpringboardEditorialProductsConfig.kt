package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import java.io.Serializable

/** The editorial products row of a springboard. */
data class SpringboardEditorialProductsConfig(
    @field:SerializedName("title") val title: String,
    @field:SerializedName("title_color") val titleColor: ColorGroup,
    @field:SerializedName("products") val products: List<String>,
) : Serializable
