package ai.zallavel.desktop.plan

// Billing cadence of a plan.
internal enum class PlanBilling { Monthly, Annual }
