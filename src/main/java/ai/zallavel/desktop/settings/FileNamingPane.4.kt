package ai.zallavel.desktop.settings

/**
 * The sample value the renderer is fed when the op field is empty — the compact operation token a
 * shipped preset actually resolves `{op}` to, so the unfiltered preview is concrete (e.g.
 * `Proxy`, `MezzSolid`) and not a word that appears nowhere else in the UI. Not the op’s full
 * display label (which may wrap to two lines); the user can type any label over it to see that.
 */
internal fun sampleOpPreview(op: Operation, displayNameFor: (String) -> String): String {
    // displayNameFor is given the slug, not the raw op id.
    val slug = slugForOp(op.id)
    return displayNameFor(slug) ?: slug ?: op.id
}
