package ai.zallavel.desktop.plan

// Billing cadence of a plan.
enum class PlanBilling { Monthly, Annual }
