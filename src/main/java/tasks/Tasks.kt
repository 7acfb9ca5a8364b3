package tasks

import completion.Completer

interface TaskFuture {
    fun isDone(): Boolean
}

/** Binds a task to its [key] and [completer]; [onAttach] runs when it is bound (kind 14). */
class TaskBinding(private val key: Any?, val completer: Completer?, val onAttach: Runnable) {
    fun key() = key
}

class TrackedTask(val onBound: Runnable) {
    var binding: TaskBinding? = null
}

/** The pending and active tasks; [update] reports a task to [listener] (kind 15). */
class TaskRegistry(private val listener: (TrackedTask) -> Unit) {
    /**
     * Kind 15 moves a task from here to activeTasks and drops its key, unless its future is done.
     */
    val pendingTasks = HashSet<TrackedTask>()
    val activeTasks = HashSet<TrackedTask>()
    val tasksByKey = HashMap<Any?, TrackedTask>()

    fun update(task: TrackedTask) = listener(task)
}
