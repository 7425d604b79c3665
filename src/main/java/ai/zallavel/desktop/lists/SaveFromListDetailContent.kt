package ai.zallavel.desktop.lists

/**
 * Save callback for the list detail content; each call forwards to holder.save().
 */
internal class SaveFromListDetailContent(private val holder: ListDetailHolder) : () -> Unit {
    override fun invoke() = holder.save()
}
