// Stand-in for Firebase Performance's AppStartTrace, whose transport sends metrics to Firebase's servers;
// this one's transport keeps what it is given.
package com.google.firebase.perf.metrics

import metrics.ProcessState
import metrics.TraceMetric

class AppStartTrace {
    val transport = Transport()

    class Transport {
        val sent = ArrayList<Pair<TraceMetric, ProcessState>>()

        fun send(metric: TraceMetric, state: ProcessState) {
            sent.add(metric to state)
        }
    }

    companion object {
        /** The time the class loaded. */
        val B = System.currentTimeMillis()
    }
}
