package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.platform.DesktopAnalytics

/** Reads the analytics integration status map. */
fun integrationStatusOf(analytics: DesktopAnalytics): Map<String, Boolean> =
  analytics.integrationStatus()
