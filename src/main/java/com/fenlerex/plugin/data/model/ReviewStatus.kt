/*
 * The review states; a new ReviewState starts as PENDING unless it is given another status.
 */
package com.fenlerex.plugin.data.model

/** 复核状态。 */
enum class ReviewStatus {
    PENDING,
    CONFIRMED,
    CANCELLED,
    REVIEW;
}
