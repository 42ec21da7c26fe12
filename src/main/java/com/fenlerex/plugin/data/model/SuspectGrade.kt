/*
 * The three confidence tiers that gradeOf assigns to a detection.
 */
package com.fenlerex.plugin.data.model

enum class SuspectGrade { HIGH, MEDIUM, LOW }
