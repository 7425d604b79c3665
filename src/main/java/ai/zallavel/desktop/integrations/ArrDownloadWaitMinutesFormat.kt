package ai.zallavel.desktop.integrations

/** Bound reference to [ArrFormText.formatMinutes]. */
internal class ArrDownloadWaitMinutesFormat(private val receiver: ArrFormText) : (Int) -> String {
    /**
     * Same forwarding as ArrReleaseWaitMinutesFormat, held as a separate type.
     */
    override fun invoke(p0: Int): String = receiver.formatMinutes(p0)
}
