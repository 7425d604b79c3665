package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.mdblist.MDBListService

suspend fun syncMdbListToArr(
    service: MDBListService,
    connection: MDBListConnection,
    media: MediaServices,
) {
    // Hands the connection to the service with media's listSyncArr and tmdbSeriesMatcher.
    service.syncListsToArr(
        connection,
        media.listSyncArr,
        media.tmdbSeriesMatcher,
    )
}
