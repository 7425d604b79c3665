package ai.zallavel.desktop.plan

/** A purchase failure as the Manage Plan page shows it: a short title and the reason. */
data class PlanError(val title: String, val message: String)
