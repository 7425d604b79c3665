package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.mdblist.MDBListService

/**
 * Keeps callers to one call that runs the page state's testAndFetchLists.
 */
suspend fun testAndFetchMdbLists(state: MDBListPageState, service: MDBListService) {
    state.testAndFetchLists(service)
}
