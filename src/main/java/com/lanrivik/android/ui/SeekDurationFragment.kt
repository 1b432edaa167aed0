/*
 * A settings screen for seek durations, with back and forward options under three headers: Normal,
 * Sports and Movies. Each option pairs a singleton label object, which formats the stored value
 * from AppSettings, with a setter object that parses the chosen option string and writes the
 * number back. All six options share one list of choices and each has its own settingKey.
 * refreshAdapter rebuilds the header and option list on every call and hands it to setItems before
 * the base refresh runs.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings

class SeekDurationFragment: SettingsListFragment("Seek Duration") {
    /**
     * Every choice starts with an integer followed by a space, which all six setters rely on when
     * parsing.
     */
    private val seekOptions = arrayOf("3 seconds", "7 seconds", "10 seconds", "15 seconds", "30 seconds")

    object NormalSeekBackLabel : () -> String {
        // Formats the stored number in the same "N seconds" form as the option strings.
        override fun invoke(): String = "${AppSettings.getRemoteSeekBack()} seconds"
    }

    object NormalSeekBackSetter : (String) -> Unit {
        override fun invoke(option: String) {
            // Takes the text before the first space, so "15 seconds" stores 15. A string not
            // starting with digits would make toInt throw NumberFormatException.
            AppSettings.setRemoteSeekBack(option.split(" ").first().toInt())
        }
    }

    /**
     * Each option gets its own settingKey, while the label and setter objects decide which
     * AppSettings value is read and written.
     */
    private val normalSeekBack = SettingsItemBinder.StringListOption("Seek Back", "Choose the amount of time to seek backwards.", seekOptions, NormalSeekBackLabel, settingKey = "remote.seek.back.duration", onChange = NormalSeekBackSetter)

    object NormalSeekForwardLabel : () -> String {
        override fun invoke(): String = "${AppSettings.getRemoteSeekForward()} seconds"
    }

    object NormalSeekForwardSetter : (String) -> Unit {
        override fun invoke(option: String) {
            AppSettings.setRemoteSeekForward(option.split(" ").first().toInt())
        }
    }

    private val normalSeekForward = SettingsItemBinder.StringListOption("Seek Forward", "Choose the amount of time to seek forward.", seekOptions, NormalSeekForwardLabel, settingKey = "remote.seek.forward.duration", onChange = NormalSeekForwardSetter)

    object SportsSeekBackLabel : () -> String {
        // Sports and movies values are plain AppSettings properties, whereas the normal values go
        // through getter and setter functions.
        override fun invoke(): String = "${AppSettings.sportsSeekBack} seconds"
    }

    object SportsSeekBackSetter : (String) -> Unit {
        override fun invoke(option: String) {
            AppSettings.sportsSeekBack = option.split(" ").first().toInt()
        }
    }

    private val sportsSeekBack = SettingsItemBinder.StringListOption("Seek Back", "Choose the amount of time to seek backwards while watching sports.", seekOptions, SportsSeekBackLabel, settingKey = "remote.sports.seek.back.duration", onChange = SportsSeekBackSetter)

    object SportsSeekForwardLabel : () -> String {
        override fun invoke(): String = "${AppSettings.sportsSeekForward} seconds"
    }

    object SportsSeekForwardSetter : (String) -> Unit {
        override fun invoke(option: String) {
            AppSettings.sportsSeekForward = option.split(" ").first().toInt()
        }
    }

    private val sportsSeekForward = SettingsItemBinder.StringListOption("Seek Forward", "Choose the amount of time to seek forward while watching sports.", seekOptions, SportsSeekForwardLabel, settingKey = "remote.sports.seek.forward.duration", onChange = SportsSeekForwardSetter)

    object MoviesSeekBackLabel : () -> String {
        override fun invoke(): String = "${AppSettings.moviesSeekBack} seconds"
    }

    object MoviesSeekBackSetter : (String) -> Unit {
        override fun invoke(option: String) {
            AppSettings.moviesSeekBack = option.split(" ").first().toInt()
        }
    }

    private val moviesSeekBack = SettingsItemBinder.StringListOption("Seek Back", "Choose the amount of time to seek backwards while watching movies.", seekOptions, MoviesSeekBackLabel, settingKey = "remote.movies.seek.back.duration", onChange = MoviesSeekBackSetter)

    object MoviesSeekForwardLabel : () -> String {
        override fun invoke(): String = "${AppSettings.moviesSeekForward} seconds"
    }

    object MoviesSeekForwardSetter : (String) -> Unit {
        override fun invoke(option: String) {
            AppSettings.moviesSeekForward = option.split(" ").first().toInt()
        }
    }

    private val moviesSeekForward = SettingsItemBinder.StringListOption("Seek Forward", "Choose the amount of time to seek forward while watching movies.", seekOptions, MoviesSeekForwardLabel, settingKey = "remote.movies.seek.forward.duration", onChange = MoviesSeekForwardSetter)

    override fun refreshAdapter() {
        // The order of the add calls is the order shown on screen, with each header placed
        // directly above its two options.
        ArrayList<SettingsItemBinder.SettingItem>().apply {
            add(SettingsItemBinder.Header("Normal"))
            add(normalSeekBack)
            add(normalSeekForward)

            add(SettingsItemBinder.Header("Sports"))
            add(sportsSeekBack)
            add(sportsSeekForward)

            add(SettingsItemBinder.Header("Movies"))
            add(moviesSeekBack)
            add(moviesSeekForward)
        }.let {
            // The list is handed over before super.refreshAdapter is called.
            this.setItems(it)
        }

        super.refreshAdapter()
    }
}
