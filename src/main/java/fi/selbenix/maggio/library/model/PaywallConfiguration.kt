package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.io.model.IapProducts

data class PaywallConfiguration(
    @field:SerializedName("iap_products") val iapProducts: IapProducts?,
)
