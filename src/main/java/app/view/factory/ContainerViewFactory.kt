package app.view.factory

import android.content.Context
import android.net.Uri
import androidx.fragment.app.e0_2
import app.agenda.AgendaItemView
import app.agenda.BaseCardView
import app.agenda.ChatMessageView
import app.agenda.ChatbotMessageView
import app.agenda.ContainerItemView
import app.agenda.FileSliderView
import app.agenda.InboxUserCellView
import app.agenda.MessageView
import app.agenda.ProjectItemView
import app.agenda.RecommendationsView
import app.agenda.TextItemView
import app.agenda.UserItemView
import app.agenda.VideoItemView
import com.alsator.template.valueObjects.ContainerChatMessage
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerRecommendations
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerText
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerVideo
import app.model.Container
import contexts.CoroutineContexts
import coroutines.CompletedWithError
import coroutines.CompletedWithHandler
import coroutines.Job
import coroutines.LocalEventLoop
import coroutines.ThreadEventLoop
import coroutines.UndispatchedCoroutine
import java.io.File
import java.util.LinkedHashMap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.internal.c_2
import kotlinx.coroutines.internal.q_2
import markers.Marker

open class ContainerViewFactory {
    companion object {
        @JvmField
        var instance: ContainerViewFactory? = null
        @JvmField
        val UNDEFINED: Marker = Marker(1, "UNDEFINED")
        @JvmStatic
        fun roundHalfUp(input: Float): Int {
            // toInt truncates toward zero, so adding ±0.5 first rounds half away from zero: 2.5
            // gives 3, -2.5 gives -3, 1.4 gives 1.
            val increment = if (input < 0.0f) -0.5f else 0.5f
            return (input + increment).toInt()
        }
        // Capacity for a hash map that holds n entries at a load factor of 0.75
        @JvmStatic
        fun mapCapacity(n: Int): Int {
            // Negative input is returned unchanged. For example, 2 gives 3 and 6 gives 6 / 0.75 +
            // 1 = 9. From 2^30 on, the result is clamped to Int.MAX_VALUE.
            return if (n < 0) n else if (n < 3) n + 1 else if (n < (1 shl 30)) ((n / 0.75f) + 1.0f).toInt() else Int.MAX_VALUE
        }
        @JvmStatic
        fun <T> resumeCancellable(continuation: Continuation<T>, result: Result<T>, onCancellation: ((Throwable) -> Unit)?) {
            // Only c_2 continuations take the dispatcher or event-loop path; any other
            // continuation is resumed directly.
            if (continuation is c_2<*>) {
                @Suppress("UNCHECKED_CAST")
                val dispatched = continuation as c_2<T>
                val exception = result.exceptionOrNull()
                // The stored state is the value, wrapped with the handler when onCancellation is
                // given, or the exception.
                val state: Any? = if (exception == null) {
                    val value = result.getOrNull()
                    if (onCancellation != null) CompletedWithHandler(value, onCancellation) else value
                } else {
                    CompletedWithError(exception)
                }
                val dispatcher = dispatched.f
                val delegate = dispatched.g
                dispatched.d()
                // When handing off to the dispatcher, the state and mode 1 must be set before
                // dispatch, since the dispatched task reads them.
                if (dispatcher.needsDispatch()) {
                    dispatched.h = state
                    dispatched.e = 1
                    dispatched.f.dispatch(dispatched.d(), dispatched)
                } else {
                    // Without a dispatch, the resume runs on this thread's event loop, which is
                    // created on first use.
                    val loops = LocalEventLoop.threadLocal
                    var eventLoop = loops.get()
                    if (eventLoop == null) {
                        eventLoop = ThreadEventLoop(Thread.currentThread())
                        loops.set(eventLoop)
                    }
                    val useCount = eventLoop.useCount
                    // 4294967296 is 1 shl 32. The upper 32 bits of useCount count unconfined runs
                    // on this thread.
                    if (useCount >= 4294967296L) {
                        // Already running unconfined on this thread: queue instead of nesting
                        dispatched.h = state
                        dispatched.e = 1
                        eventLoop.dispatchLater(dispatched)
                    } else {
                        // Adds one unconfined run. Every exit from this branch calls
                        // decrementUseCount, including the rethrow below.
                        eventLoop.useCount = 4294967296L + useCount
                        try {
                            val job = dispatched.d().get(Job.Key.KEY)
                            var cancelled = true
                            // A job that is no longer active gets its cancellation exception
                            // instead of the result.
                            if (job != null && !job.isActive()) {
                                val cancellation = job.cancellationException()
                                dispatched.a(state, cancellation)
                                dispatched.e(Result.failure<T>(cancellation))
                            } else {
                                cancelled = false
                            }
                            if (!cancelled) {
                                val countOrElement = dispatched.i
                                val context = delegate.context
                                // Thread context elements are set for the resume and restored in
                                // the finally block, even if resumeWith throws.
                                val oldValue = q_2.c(context, countOrElement)
                                val undispatched: UndispatchedCoroutine? = if (oldValue !== q_2.a_5) {
                                    CoroutineContexts.updateUndispatchedCompletion(delegate, context)
                                } else {
                                    null
                                }
                                try {
                                    delegate.resumeWith(result)
                                } finally {
                                    // An undispatched coroutine is never expected here
                                    if (undispatched != null) {
                                        throw NullPointerException()
                                    }
                                    q_2.a(context, oldValue)
                                }
                            }
                            // Tasks queued by nested resumes are drained before this run is
                            // released.
                            while (eventLoop.processQueued()) {
                            }
                        } catch (e: Throwable) {
                            try {
                                // Failures from the resume or the draining go to dispatched.h. If
                                // that throws too, the use count is released before rethrowing.
                                dispatched.h(e, null)
                            } catch (e2: Throwable) {
                                eventLoop.decrementUseCount()
                                throw e2
                            }
                        }
                        eventLoop.decrementUseCount()
                    }
                }
            } else {
                continuation.resumeWith(result)
            }
        }
        @JvmStatic
        fun <K, M> toSingletonMap(linkedHashMap: LinkedHashMap<K, M>): Map<K, M> {
            // Only the first entry is kept. An empty map makes next() throw
            // NoSuchElementException.
            val first = linkedHashMap.entries.iterator().next()
            return java.util.Collections.singletonMap(first.component1(), first.component2())
        }
        @JvmStatic
        fun sum(values: IntArray): Int {
            // Int addition wraps silently on overflow.
            var total = 0
            for (value in values) {
                total += value
            }
            return total
        }
        @JvmStatic
        fun viewType(container: Container): Int {
            // when takes the first matching branch, so a container matching several types gets the
            // earlier code. Unlisted types get 1.
            return when (container) {
                is ContainerProject -> 2
                is ContainerText -> 3
                is ContainerVideo -> 4
                is ContainerSession -> 5
                is ContainerInboxUser -> 8
                is ContainerUser -> 6
                is ContainerChatbotMessage -> 10
                is ContainerChatMessage -> 9
                is ContainerMessage -> 7
                is ContainerSlider -> 11
                is ContainerRecommendations -> 12
                else -> 1
            }
        }
        @JvmStatic
        fun createView(context: Context, container: Container): BaseCardView {
            // The viewType code goes through e0_2.b first, and the branches match that result.
            // Unmatched values fall back to ContainerItemView.
            return when (e0_2.b(viewType(container))) {
                1 -> ProjectItemView(context)
                2 -> TextItemView(context)
                3 -> VideoItemView(context)
                4 -> AgendaItemView(context)
                5 -> UserItemView(context)
                6 -> MessageView(context)
                7 -> ChatMessageView(context)
                8 -> InboxUserCellView(context)
                9 -> ChatbotMessageView(context)
                10 -> FileSliderView(context)
                11 -> RecommendationsView(context)
                else -> ContainerItemView(context)
            }
        }
        @JvmStatic
        fun toFile(uri: Uri): File {
            // Only file: URIs are accepted. Other schemes, and a null path, throw
            // IllegalArgumentException.
            if (uri.scheme != "file") {
                throw IllegalArgumentException("Uri lacks 'file' scheme: $uri".toString())
            }
            val path = uri.path
            if (path == null) {
                throw IllegalArgumentException("Uri path is null: $uri".toString())
            }
            return File(path)
        }
    }
}
