package ai.zallavel.desktop.settings

/** Title and body blocks of one tour step. */
class TourCopy(
    val title: String,
    val blocks: List<TourBlock>,
)
