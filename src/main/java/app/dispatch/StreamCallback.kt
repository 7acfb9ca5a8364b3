package app.dispatch

import remote.RemoteStream

/** Listener of one [stream]'s call: its headers (kind 1) and its close (kind 2). */
class StreamCallback(val stream: RemoteStream<*>)
