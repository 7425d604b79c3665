package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.DetailViewModel

/** Retries loading the details on the [viewModel]. */
internal suspend fun retryLoadDetails(viewModel: DetailViewModel) = viewModel.retryLoadDetails()
