package ai.zallavel.desktop.plan

import ai.zallavel.core.household.includedMemberSeats
import ai.zallavel.core.net.Tier

// Benefit copy for each tier: one glyph per card plus the bullet color, taken
// from the signal palette where one is set and from the plan swatches otherwise.

internal val Tier.featureBullets: List<TierBenefit>
    get() = when (this) {
        // Free: bullet tone is neutral (no signal accent).
        Tier.Free -> listOf(
            TierBenefit(
                PlanGlyphs.squareStack3dUp,
                "Works with Radarr, Sonarr, Prowlarr, MDBList and one Plex or Jellyfin server",
                { PlanSwatch.neutral },
            ),
            TierBenefit(
                PlanGlyphs.sliderHorizontal3,
                "Recommended quality settings for every release, in one click",
                { PlanSwatch.neutral },
            ),
            TierBenefit(
                PlanGlyphs.wandAndStars,
                "Renames files when you run it, anime included",
                { PlanSwatch.neutral },
            ),
        )
        // Personal: same cards as the celebration list.
        Tier.Personal -> listOf(
            TierBenefit(PlanGlyphs.iphone, "Search and request from your phone, not just your computer", PlanSignal.Green::ink),
            TierBenefit(PlanGlyphs.listStar, "Your own lists that request new matches every night", PlanSignal.Blue::ink),
            TierBenefit(PlanGlyphs.bell, "Push notifications when a release lands", { PlanSwatch.notifyGreen }),
            TierBenefit(PlanGlyphs.folder, "Renames new files the moment they land in a folder", PlanSignal.Blue::ink),
            TierBenefit(PlanGlyphs.waveform, "Labels the language of audio tracks that have none", PlanSignal.Cyan::ink),
        )
        // Household: the seat count comes from the tier's included member seats.
        Tier.Household -> listOf(
            TierBenefit(PlanGlyphs.person3, "You and $includedMemberSeats more people, add more any time", { PlanSwatch.householdTeal }),
            TierBenefit(PlanGlyphs.ticket, "Invite codes, with optional Plex or Jellyfin library sharing", PlanSignal.Blue::ink),
            TierBenefit(PlanGlyphs.handRaised, "Age ratings and request limits for each member", { PlanSwatch.notifyGreen }),
            TierBenefit(PlanGlyphs.tv, "Anyone in the household can request episodes", PlanSignal.Blue::ink),
        )
    }

// The list on the celebration screen: the benefits newly unlocked by `this`
// tier. Free has no celebration.
internal val Tier.celebrationBenefits: List<TierBenefit>
    get() = when (this) {
        // Free unlocks nothing, so its celebration list is empty. The `when` has no else branch,
        // so adding a tier will not compile until it gets a branch here and in the other Tier
        // getters.
        Tier.Free -> emptyList()
        // This is a separate copy of the Personal cards in featureBullets. Any change to text,
        // glyph or color must be made in both lists to keep them matching.
        Tier.Personal -> listOf(
            TierBenefit(PlanGlyphs.iphone, "Search and request from your phone, not just your computer", PlanSignal.Green::ink),
            TierBenefit(PlanGlyphs.listStar, "Your own lists that request new matches every night", PlanSignal.Blue::ink),
            TierBenefit(PlanGlyphs.bell, "Push notifications when a release lands", { PlanSwatch.notifyGreen }),
            TierBenefit(PlanGlyphs.folder, "Renames new files the moment they land in a folder", PlanSignal.Blue::ink),
            TierBenefit(PlanGlyphs.waveform, "Labels the language of audio tracks that have none", PlanSignal.Cyan::ink),
        )
        // Only the first three Household feature cards appear here; the episode-request card is
        // left out. The getter rebuilds the list on each read, so the seat count is current, and
        // with includedMemberSeats of 5 the first card reads "You and 5 more people".
        Tier.Household -> listOf(
            TierBenefit(PlanGlyphs.person3, "You and $includedMemberSeats more people, add more any time", { PlanSwatch.householdTeal }),
            TierBenefit(PlanGlyphs.ticket, "Invite codes, with optional Plex or Jellyfin library sharing", PlanSignal.Blue::ink),
            TierBenefit(PlanGlyphs.handRaised, "Age ratings and request limits for each member", { PlanSwatch.notifyGreen }),
        )
    }

// Celebration subheadline keyed on the landing tier; Free has an empty one.
internal val Tier.celebrationSubheadline: String
    get() = when (this) {
        // Free has no celebration, which matches its empty benefits list.
        Tier.Free -> ""
        Tier.Personal -> "Your library now follows you to your phone."
        Tier.Household -> "One library for everyone you live with."
    }

// Tier numeric rank Free→Personal→Household = declaration ordinal 0,1,2.
internal val Tier.rank: Int get() = ordinal
