package app.core

/** Runs one named step of a flow; a failing step is recorded in the launch trace and rethrown. */
object StepRunner {
    fun <T> runStep(flow: FlowTracker?, name: String, block: () -> T): T = try {
        block()
    } catch (error: Throwable) {
        LaunchDiagnostics.appendTrace("step-failed", "$name ${LaunchDiagnostics.summarizeError(error)}")
        throw error
    }
}
