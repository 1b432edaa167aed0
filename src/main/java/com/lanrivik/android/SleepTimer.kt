/*
 * Sleep timer choices with long and short labels and durations in milliseconds, for example Hour1
 * = 1000 × 60 × 60 = 3,600,000 and Off = 0.
 */
package com.lanrivik.android

enum class SleepTimer(val text: String, val shortText: String, val duration: Long) {
    Off("Off", "Off", 0),
    Minutes15("15 Minutes", "15 mins", 1000 * 60 * 15),
    Minutes30("30 Minutes", "30 mins", 1000 * 60 * 30),
    Hour1("1 Hour", "1 hr", 1000 * 60 * 60),
    Hour2("2 Hours", "2 hr", 1000 * 60 * 60 * 2),
    Hour3("3 Hours", "3 hr", 1000 * 60 * 60 * 3);
}
