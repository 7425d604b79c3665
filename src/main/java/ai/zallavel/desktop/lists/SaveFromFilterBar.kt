package ai.zallavel.desktop.lists

/**
 * Save callback for the filter bar; each call forwards to holder.save().
 */
internal class SaveFromFilterBar(private val holder: ListDetailHolder) : () -> Unit {
    override fun invoke() = holder.save()
}
