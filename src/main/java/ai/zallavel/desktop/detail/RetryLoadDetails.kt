package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.DetailViewModel

/** Retries loading the details on the [viewModel]. */
private suspend fun retryLoadDetails(viewModel: DetailViewModel) = viewModel.retryLoadDetails()
