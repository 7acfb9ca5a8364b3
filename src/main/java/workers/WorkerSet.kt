/*
 * Holds the disk worker, which by default is one thread running submitted jobs in order.
 */
package workers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WorkerSet(val diskWorker: ExecutorService = Executors.newSingleThreadExecutor())
