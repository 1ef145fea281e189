package app.core

/** The flow that StepRunner's steps belong to; nothing in the app creates one, so callers pass null. */
class FlowTracker
