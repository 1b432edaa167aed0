package com.lanrivik.android.dvr

/**
 * Posted when the DVR's event pipe reports a program set or cleared; programId is that program.
 */
data class ProgramUpdate(val programId: String)
