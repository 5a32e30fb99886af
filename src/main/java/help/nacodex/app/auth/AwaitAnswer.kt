package help.nacodex.app.auth

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

/** Suspends until the wallet's answer is completed into [deferred]. */
internal suspend fun awaitAnswer(deferred: CompletableDeferred<Uri?>): Uri? = deferred.await()
