package ai.zallavel.desktop.lists

/**
 * Save callback for the detail menu; each call forwards to holder.save().
 */
internal class SaveFromDetailMenu(private val holder: ListDetailHolder) : () -> Unit {
    override fun invoke() = holder.save()
}
