package completion

import threads.TaskResult

/** Completes its [future] with what a Callable gives (kind 24). */
class Completer(val future: TaskResult = TaskResult())
