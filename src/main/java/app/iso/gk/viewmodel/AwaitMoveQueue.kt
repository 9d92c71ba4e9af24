/*
 * Suspends on MoveQueue.await for the request and returns its Set<Long> result.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.MoveQueue

internal suspend fun awaitMoveQueue(request: Long): Set<Long> = MoveQueue.await(request)
