package app.core

/** Records the named steps of one flow as they start, finish or fail, for diagnostics. */
class FlowTracker {
    private val finished = mutableListOf<String>()

    /** The step running now, or the one that failed last; null before any step and after success. */
    @Volatile var currentStep: String? = null
        private set
    @Volatile var failure: Throwable? = null
        private set

    @Synchronized fun finishedSteps(): List<String> = finished.toList()

    @Synchronized internal fun started(name: String) {
        currentStep = name
    }

    @Synchronized internal fun succeeded(name: String) {
        finished.add(name)
        if (currentStep == name) currentStep = null
    }

    @Synchronized internal fun failed(name: String, error: Throwable) {
        currentStep = name
        failure = error
    }
}
