/*
 * Draws the value editor for one curated-list filter kind and writes each edit back through
 * `editor.update`, always as a copy of the current `CuratedListFilter`. Genre, provider, network
 * and certification choices come from `lookup` as chips. Each catalogue loads in a `produceState`
 * coroutine wrapped in `quietly`, so a failed load leaves the list empty. Release window, rating,
 * votes and runtime use `LadderStepper` over a `CuratedLadder`, where an unset value reads "Any".
 * `choiceOf` reads a chip's state from the filter, and `withChoice` writes a new state back into
 * it.
 */
package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedLadder
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListFilter
import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedRuntimeRange
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.settings.OrgoToggleRow
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CancellationException

/** Regions a streaming filter can look in. */
private val REGIONS = listOf("US", "GB", "CA", "AU", "IE", "NZ", "DE", "FR", "ES", "IT", "NL", "SE", "NO", "DK", "BR", "MX", "IN", "JP")

/**
 * The value editor of one filter [kind]: chips to pick genres, services, networks or age ratings
 * (see [ChipCycle]), a country or region where those depend on one, and steppers for the windows
 * and least values. [showsHeader] puts the kind's glyph and heading above it.
 */
@Composable
fun ListFilterEditor(kind: CuratedFilterKind, editor: CuratedListEditor, lookup: CuratedLookup, showsHeader: Boolean = false) {
    // Both values are read only so that this composable recomposes when the editor or the lookup
    // state changes; the result itself is discarded, and `editor.filter` below is then read fresh.
    editor.state.collectAsState().value
    lookup.state.collectAsState().value
    val colors = Mac.colors
    val filter = editor.filter
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        if (showsHeader) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus), verticalAlignment = Alignment.CenterVertically) {
                MacGlyph(ListsGlyphs.symbol(kind), MacTokens.IconSize.sm, colors.primaryText)
                Text(editor.groupLabel(kind), color = colors.primaryText, style = MacType.bodySemibold)
            }
        }
        // The release window alone has its own toggle; rating, votes and runtime become unset by
        // stepping below their lowest step.
        when (kind) {
            CuratedFilterKind.GENRE, CuratedFilterKind.PROVIDER, CuratedFilterKind.NETWORK -> {
                if (kind == CuratedFilterKind.PROVIDER) {
                    ListsOptionPicker(filter.providerRegion, REGIONS.map { it to it }, providerRegionSetter(editor), "Region")
                }
                // The load restarts whenever the kind, media type or provider region changes, so
                // picking another region fetches that region's providers. Until the load finishes,
                // the list is empty and the chips show the loading text. It stays that way if the
                // load fails.
                val catalogue by produceState(emptyList<CuratedLookup.Entry>(), kind, editor.mediaType, filter.providerRegion) {
                    quietly {
                        value = when (kind) {
                            CuratedFilterKind.GENRE -> lookup.genres(editor.mediaType)
                            CuratedFilterKind.PROVIDER -> lookup.providers(editor.mediaType, filter.providerRegion)
                            else -> lookup.networks()
                        }
                    }
                }
                // Networks have only included and not included: `choiceOf` gives them an empty
                // excluded set, and `withChoice` only touches `networks` for them.
                val canExclude = kind != CuratedFilterKind.NETWORK
                fun cycle(id: Int, choice: CuratedListEditor.Choice, alt: Boolean) =
                    editor.update { f -> withChoice(kind, id, ChipCycle.next(choice, canExclude, alt), f) }
                CatalogueChips(
                    catalogue.map { entry ->
                        val choice = choiceOf(kind, entry.id, filter)
                        // The chip key is the id as text; the alt-click handler turns it back with
                        // `toInt`, so the key must stay the plain decimal id.
                        CatalogueEntry("${entry.id}", entry.name, choice) { cycle(entry.id, choice, alt = false) }
                    },
                    if (canExclude) ChipCycle.NOTE else "Click to include, again to clear.",
                    onAltClick = if (canExclude) { e -> cycle(e.id.toInt(), e.choice, alt = true) } else null,
                )
            }
            CuratedFilterKind.CERTIFICATION -> {
                // The map runs from a country to its ratings; its sorted keys fill the country
                // picker, and only the selected country's ratings become chips.
                val ratings by produceState(emptyMap<String, List<String>>(), editor.mediaType) {
                    quietly { value = lookup.certifications(editor.mediaType) }
                }
                // If the selected country has no entry in the map, `orEmpty` gives no chips, and
                // `CatalogueChips` shows the loading text for it.
                ListsOptionPicker(filter.certificationCountry, ratings.keys.sorted().map { it to it }, { applyCertificationCountry(editor, it) }, "Country")
                CatalogueChips(
                    ratings[filter.certificationCountry].orEmpty().map { rating ->
                        val choice = if (rating in filter.certifications) CuratedListEditor.Choice.INCLUDE else CuratedListEditor.Choice.NONE
                        CatalogueEntry(rating, rating, choice) {
                            // Toggles membership. A rating is either included or absent;
                            // certifications have no excluded state.
                            editor.update { it.copy(certifications = if (rating in it.certifications) it.certifications - rating else it.certifications + rating) }
                        }
                    },
                    "Click to include, again to clear.",
                )
            }
            CuratedFilterKind.RELEASED -> {
                OrgoToggleRow("Only titles released lately", filter.releasedWithinDays != null, releasedRecentSetter(editor))
                // The stepper only exists while a window is set. Stepping below the lowest step
                // passes null, and `v ?: days` keeps the current days, so only the toggle clears
                // the window.
                filter.releasedWithinDays?.let { days ->
                    LadderStepper(CuratedLadder.releasedDays, days, daysLabel(CuratedLadder.releasedDays), "Shorter window", "Longer window") { v ->
                        editor.update { it.copy(releasedWithinDays = v ?: days) }
                    }
                }
            }
            // The rating ladder is in tenths: a `minRating` of 7.5 shows as step 75 and is stored
            // back as 75 / 10.0 = 7.5. `toInt` truncates, so 7.25 reads as step 72. Null clears
            // it.
            CuratedFilterKind.RATING -> LadderStepper(
                CuratedLadder.ratings, filter.minRating?.let { (it * 10).toInt() }, { ratingLabelA(CuratedLadder.ratings, it / 10.0) }, "Lower rating", "Higher rating",
            ) { v -> editor.update { it.copy(minRating = v?.div(10.0)) } }
            CuratedFilterKind.VOTES -> LadderStepper(
                CuratedLadder.votes, filter.minVotes, { votesLabelOf(CuratedLadder.votes, it) }, "Fewer votes", "More votes",
            ) { v -> editor.update { it.copy(minVotes = v) } }
            CuratedFilterKind.RUNTIME -> {
                // A missing range is edited as an empty one, so either bound can be set first.
                val range = filter.range ?: CuratedRuntimeRange(null, null)
                // The range is dropped once both bounds are null. With min 90 and no max, stepping
                // min below the lowest step stores no range at all.
                fun set(next: CuratedRuntimeRange) = editor.update { it.copy(range = next.takeIf { r -> r.min != null || r.max != null }) }
                ListsFieldLabel("At least")
                LadderStepper(CuratedLadder.runtimes, range.min, { "$it min" }, "Shorter", "Longer") { set(range.copy(min = it)) }
                ListsFieldLabel("At most")
                LadderStepper(CuratedLadder.runtimes, range.max, { "$it min" }, "Shorter", "Longer") { set(range.copy(max = it)) }
            }
        }
    }
}

/** The chips of a catalogue, each showing its choice; a click runs its action (alt-click passes true). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CatalogueChips(entries: List<CatalogueEntry>, note: String, onAltClick: ((CatalogueEntry) -> Unit)? = null) {
    val colors = Mac.colors
    // An empty list always reads as loading, including a catalogue that failed to load or a
    // country with no ratings.
    if (entries.isEmpty()) {
        Text("Loading the choices\u2026", color = colors.tertiaryText, style = MacType.callout)
        return
    }
    FlowLayout(spacing = MacTokens.Spacing.xs) {
        entries.forEach { entry ->
            val label = when (entry.choice) {
                CuratedListEditor.Choice.INCLUDE -> "${entry.label} \u2713"
                CuratedListEditor.Choice.EXCLUDE -> "Not ${entry.label}"
                CuratedListEditor.Choice.NONE -> entry.label
            }
            // Two click handlers are split by the Alt key. When there is no `onAltClick`, the
            // first handler also takes alt-clicks, so they act as plain clicks.
            Text(
                label,
                Modifier.clip(CircleShape)
                    .background(if (entry.choice == CuratedListEditor.Choice.NONE) colors.wash(0.05f) else colors.wash(0.15f))
                    .onClick(keyboardModifiers = { !isAltPressed || onAltClick == null }) { entry.action() }
                    .onClick(keyboardModifiers = { isAltPressed && onAltClick != null }) { onAltClick?.invoke(entry) }
                    .semantics { contentDescription = label }
                    .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xsPlus),
                color = if (entry.choice == CuratedListEditor.Choice.EXCLUDE) colors.secondaryText else colors.primaryText,
                style = MacType.captionSemibold,
            )
        }
    }
    // The hint follows the chips and is left out while the loading text is shown.
    ListsFormHint(note)
}

/**
 * A stepper over [ladder] for a value that may be unset: below the lowest step it reads "Any" and
 * [onChange] gets null.
 */
@Composable
private fun LadderStepper(
    ladder: CuratedLadder,
    value: Int?,
    label: (Int) -> String,
    lower: String,
    higher: String,
    onChange: (Int?) -> Unit,
) {
    // Whatever `CuratedLadder.previous` returns, null included, goes to `onChange` on decrement,
    // and null is what shows as "Any".
    val previous = value?.let { CuratedLadder.previous(it, ladder) }
    // From "Any", stepping up lands on the ladder's first step. A null `next` disables the
    // increment button.
    val next = if (value == null) ladder.steps.first() else CuratedLadder.next(value, ladder)
    ListsStepper(
        value = value?.let(label) ?: "Any",
        decrementLabel = lower,
        incrementLabel = higher,
        onDecrement = { if (value != null) onChange(previous) },
        onIncrement = { next?.let(onChange) },
        canDecrement = value != null,
        canIncrement = next != null,
    )
}

/**
 * Reads the state of one chip. An id found in both sets reads as INCLUDE, because `included` is
 * checked first.
 */
private fun choiceOf(kind: CuratedFilterKind, id: Int, filter: CuratedListFilter): CuratedListEditor.Choice {
    val (included, excluded) = when (kind) {
        CuratedFilterKind.GENRE -> filter.genres to filter.excludedGenres
        CuratedFilterKind.PROVIDER -> filter.providers to filter.excludedProviders
        else -> filter.networks to emptySet()
    }
    return when (id) {
        in included -> CuratedListEditor.Choice.INCLUDE
        in excluded -> CuratedListEditor.Choice.EXCLUDE
        else -> CuratedListEditor.Choice.NONE
    }
}

/** [filter] with [id] of [kind] set to [choice]. */
private fun withChoice(kind: CuratedFilterKind, id: Int, choice: CuratedListEditor.Choice, filter: CuratedListFilter): CuratedListFilter {
    // Adds `id` when `keep` is true and removes it otherwise. So each call puts the id in at most
    // one set: INCLUDE adds it to the included set, EXCLUDE to the excluded set, and NONE removes
    // it from both.
    fun Set<Int>.with(keep: Boolean) = if (keep) this + id else this - id
    val include = choice == CuratedListEditor.Choice.INCLUDE
    val exclude = choice == CuratedListEditor.Choice.EXCLUDE
    return when (kind) {
        // For example, genre 28 in `genres` with the choice EXCLUDE leaves `genres` without 28 and
        // `excludedGenres` with it.
        CuratedFilterKind.GENRE -> filter.copy(genres = filter.genres.with(include), excludedGenres = filter.excludedGenres.with(exclude))
        CuratedFilterKind.PROVIDER -> filter.copy(providers = filter.providers.with(include), excludedProviders = filter.excludedProviders.with(exclude))
        else -> filter.copy(networks = filter.networks.with(include))
    }
}

/** Runs [block], logging a failure instead of throwing it: a catalogue that can't load stays empty. */
internal suspend fun quietly(block: suspend () -> Unit) {
    // Cancellation is rethrown so that a `produceState` load stops when its keys change or the
    // editor leaves composition. Every other exception is logged, and the caller's state is left
    // unchanged.
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("[CuratedLists] A filter catalogue couldn't load: ${e.message}")
    }
}

/** The step that loads [lookup]'s networks. */
internal fun networkLookupBlock(lookup: CuratedLookup): suspend () -> Unit = { lookup.networks() }
