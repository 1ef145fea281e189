package app.core

typealias LaunchControl = LaunchPanel
