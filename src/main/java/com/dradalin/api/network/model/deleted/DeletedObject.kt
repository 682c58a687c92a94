package com.dradalin.api.network.model.deleted

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defines deleted object API model.
 *
 * @property objectType The type of object.
 * @property id A unique identifier for the object that was deleted.
 * @property deleted A boolean flag that indicates whether or not the object was deleted.
 */
@Serializable
data class DeletedObject(
    @SerialName("object") val objectType: String? = null,
    val id: String? = null,
    val deleted: Boolean? = null,
)
