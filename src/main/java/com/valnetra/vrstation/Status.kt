/*
 * Lists the download states, saved by name, so renaming a constant breaks loading stored entries.
 */
package com.valnetra.vrstation

enum class Status { QUEUED, RUNNING, PAUSED, COMPLETED, FAILED, CANCELED }
