package app.p2p

/** La descarga de un segmento en curso, con sus piezas asignadas. */
internal typealias PendingRequest = SegmentFetchTask
