package app.core

/** Runs one named step of a flow, recording it in the tracker (if any) and the launch trace. */
object StepRunner {
    fun <T> runStep(flow: FlowTracker?, name: String, block: () -> T): T {
        flow?.started(name)
        return try {
            block().also { flow?.succeeded(name) }
        } catch (error: Throwable) {
            flow?.failed(name, error)
            LaunchDiagnostics.appendTrace("step-failed", "$name ${LaunchDiagnostics.summarizeError(error)}")
            throw error
        }
    }
}
