package ai.zallavel.desktop.integrations

/** Bound reference to [ArrFormText.formatMinutes]. */
internal class ArrReleaseWaitMinutesFormat(private val receiver: ArrFormText) : (Int) -> String {
    /**
     * Forwards the minutes unchanged to the receiver bound at construction.
     */
    override fun invoke(p0: Int): String = receiver.formatMinutes(p0)
}
