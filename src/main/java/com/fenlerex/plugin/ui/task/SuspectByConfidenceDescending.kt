/*
 * Ranks suspect points by comparing nothing but their maxConfidence values.
 */
package com.fenlerex.plugin.ui.task

import com.fenlerex.plugin.data.model.SuspectPoint
import kotlin.comparisons.compareValues

// Orders suspect points by highest confidence first.
class SuspectByConfidenceDescending : Comparator<SuspectPoint> {
  /**
   * Passing right before left inverts compareValues' ascending result, and equal confidences yield
   * 0.
   */
  public override fun compare(left: SuspectPoint, right: SuspectPoint): Int = compareValues(right.maxConfidence, left.maxConfidence)
}
