/*
 * Shows the settings of one device, found by the "deviceID" fragment argument, in a vertical list
 * with spacer dividers between rows. onCreate resolves the device, sets the sidebar title and
 * hands the device to the adapter before any view exists. onResume then installs a toolbar whose
 * refresh item runs discovery, the lineup refresh and the guide refresh as a chain, each one
 * started from the previous step's callback.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R

class DeviceSettingsFragment : SidebarEntryFragment() {
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView and onResume
     * read it.
     */
    private lateinit var device: Device
    private val adapter = DeviceSettingsAdapter(this)

    private fun addDeviceMenu() {
        setupToolbar(device.friendlyName, true, R.menu.device_menu) { _, item ->
            if (item.itemId == R.id.device_refresh) {
                // The nesting orders the work: the lineup refresh waits for discovery to finish,
                // and the guide refresh waits for the lineup refresh.
                device.fetchDiscovery {
                    device.refreshLineup {
                        GuideProvider.ensureRefreshed { }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val decoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        decoration.setDrawable(resources.getDrawable(R.drawable.settings_spacer))

        val view = LayoutInflater.from(context).inflate(R.layout.device_settings, container, false)
        view.findViewById<RecyclerView>(ResourceIds.deviceSettingsList).adapter = adapter
        view.findViewById<RecyclerView>(ResourceIds.deviceSettingsList).addItemDecoration(decoration)
        view.findViewById<RecyclerView>(ResourceIds.deviceSettingsList)?.let {
            // Rows are laid out top to bottom and are not reversed.
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        return view
    }

    override fun onResume() {
        logWithLevel("TunerSettingsFragment", "onResume")
        super.onResume()

        addDeviceMenu()
        // Records "tuner" as the last settings tab visited.
        AppSettings.setLastTabSettings("tuner")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!!` throws if the argument is absent or no discovered device has that ID.
        device = HdhrDiscovery.devices[arguments?.getString("deviceID")]!!
        setSidebarTitle(device.friendlyName)
        adapter.setDevice(device)
    }

}
