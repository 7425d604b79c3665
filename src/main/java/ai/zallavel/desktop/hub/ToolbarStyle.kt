package ai.zallavel.desktop.hub

/**
 * Only two toolbar treatments exist here: Glass or Prominent, nothing else.
 */
internal enum class ToolbarStyle { Glass, Prominent }
