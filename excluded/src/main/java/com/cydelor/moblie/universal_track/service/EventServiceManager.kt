/*
 * Runs and watches an EventService that lives in the app's ":event" process, from the main
 * process. It binds to the service and wraps the returned binder as an EventProcessInterface. It
 * checks whether the process is alive using the pid stored on EventProcessEventReceiver, and
 * starts the service again on app start and stop events. Connection state is shared through
 * EventProcessEventReceiver.connected and pid. application must be assigned before binding,
 * starting, liveness checks or lifecycle callbacks. If connecting fails, multi-process mode is
 * switched off, the downgrade listener runs, and the service is unbound and its process stopped.
 */
package com.cydelor.moblie.universal_track.service

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import l4.Logger
import l4.SdkConfig
import m4.EventProcessInterface
import m4.ServiceConnectedListener

class EventServiceManager private constructor() : LifecycleEventObserver {

    var application: Application? = null
    var mainProcessImpl: EventProcessInterface? = null
    var connectedListener: ServiceConnectedListener? = null

    /**
     * Receives the throwable that broke connection handling, after multi-process mode has already
     * been disabled in SdkConfig.
     */
    var downgradeListener: ((Throwable) -> Unit)? = null

    /**
     * Bind and unbind both use this one connection object, and unbindService only matches the
     * instance that was given to bindService.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            if (!SdkConfig.instance.isMultiProcessEnabled) {
                Logger.w("UniversalTracker", "MultiProcess mode has been close interrupt connect")
                return
            }
            try {
                // A null binder gives nothing to wrap, so a live process gets a startService call
                // and a dead one gets a fresh bind.
                if (binder == null) {
                    Logger.i("UniversalTracker", "onServiceConnected called but service IBinder is null")
                    if (isEventProcessAlive()) {
                        Logger.d("UniversalTracker", "Call start event Process method in onServiceConnected")
                        startEventService()
                    } else {
                        bindService(application!!)
                    }
                    return
                }
                // If the same binder is already held and the receiver reports connected, returning
                // here stops connectedListener from being notified twice.
                if (instance.mainProcessImpl != null) {
                    if (instance.mainProcessImpl?.asBinder() == binder && EventProcessEventReceiver.connected) {
                        Logger.d("UniversalTracker", "already bind eventService return")
                        return
                    }
                }
                // asInterface can give null, and that case is handled just below in the same way
                // as a null binder.
                instance.mainProcessImpl = EventProcessInterface.Stub.asInterface(binder)
                Logger.d("UniversalTracker", "mainProcessImpl object ----> $instance.mainProcessImpl")
                if (instance.mainProcessImpl == null) {
                    if (isEventProcessAlive()) {
                        Logger.d("UniversalTracker", "Call start event process method in service asInterface is null")
                        startEventService()
                    } else {
                        Logger.d("UniversalTracker", "Call bind event process method in service asInterface is null")
                        bindService(application!!)
                    }
                    return
                }
                // The listener runs before connected is set to true, so code it calls still sees
                // the old flag value.
                instance.connectedListener?.onServiceConnected()
                EventProcessEventReceiver.connected = true
                Logger.i("UniversalTracker", "Connected to Event Process")
            } catch (e: Throwable) {
                Logger.i("UniversalTracker", "occur error is onService Connect Method msg ----> ${e.message}")
                SdkConfig.instance.isMultiProcessEnabled = false
                EventProcessEventReceiver.connected = false
                downgradeListener?.invoke(e)
                Logger.i("UniversalTracker", "downGradeListener has been called")
                unbindEventService()
                stopAndKillEventProcess()
            }
        }

        // Clears the stored interface and the connected flag, then sends a broadcast limited to
        // this app's own package through setPackage.
        override fun onServiceDisconnected(name: ComponentName?) {
            EventProcessEventReceiver.connected = false
            instance.mainProcessImpl = null
            val intent = Intent()
            intent.setAction("gx.action.process.event.unbind")
            intent.setPackage(application?.packageName)
            application?.sendBroadcast(intent)
        }
    }

    fun bindEventService() {
        bindService(application!!)
    }

    fun bindService(context: Context) {
        Logger.i("UniversalTracker", "Bind event process method has been called")
        try {
            val intent = Intent(context, EventService::class.java)
            // Without BIND_AUTO_CREATE this bind does not create the service, so it only connects
            // once the service has been started by startService.
            context.bindService(
                intent, serviceConnection,
                Context.BIND_ABOVE_CLIENT
            )
        } catch (e: Exception) {
            Logger.i("UniversalTracker", "bind event Process with exception  -->${e.message}")
        }
    }

    /**
     * A pid of 0 means no pid has been recorded. Otherwise the process must match both that pid
     * and the name "<package>:event", for example "com.example:event" for package com.example. A
     * failed match clears connected. A null process list returns false but leaves connected as it
     * was.
     */
    fun isEventProcessAlive(): Boolean {
        Logger.d("UniversalTracker", "Call check event Process is alive method")
        if (EventProcessEventReceiver.pid == 0) {
            EventProcessEventReceiver.connected = false
            Logger.d("UniversalTracker", "Check result : event Process is dead")
            return false
        }
        // Needs application to be set, because the cast to a non-null ActivityManager does not
        // accept null.
        val manager = application?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = manager.runningAppProcesses ?: return false
        for (processInfo in processInfos) {
            if (processInfo.pid == EventProcessEventReceiver.pid) {
                if (application?.applicationContext?.packageName + ":event" == processInfo.processName) {
                    Logger.d("UniversalTracker", "Check result : event Process is alive with pid : ${processInfo.pid}")
                    return true
                }
            }
        }
        EventProcessEventReceiver.connected = false
        Logger.d("UniversalTracker", "Check result : event Process is dead")
        return false
    }

    fun startEventService() {
        startService(application!!)
    }

    fun startService(context: Context) {
        try {
            Logger.i("UniversalTracker", "start event Process method has been called")
            context.startService(Intent(context, EventService::class.java))
        } catch (e: Exception) {
            Logger.i("UniversalTracker", "start event Process with exception  -->${e.message}")
        }
    }

    fun unbindEventService() {
        application?.unbindService(serviceConnection)
    }

    /**
     * The service is stopped first, and the process is killed only if the liveness check still
     * finds it. Any error from killProcess is swallowed.
     */
    fun stopAndKillEventProcess() {
        application?.stopService(Intent(application, EventService::class.java))
        if (isEventProcessAlive()) {
            try {
                Logger.i("UniversalTracker", "kill event process with pid : ${EventProcessEventReceiver.pid}")
                Process.killProcess(EventProcessEventReceiver.pid)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * ON_START and ON_STOP are handled the same way: the service starts only when the process is
     * found dead, and a live process is left alone. Other events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (SdkConfig.instance.isMultiProcessEnabled.not()) return
        if (event === Lifecycle.Event.ON_START) {
            if (!isEventProcessAlive()) {
                Logger.d("UniversalTracker", "Check event Process when app onStart and Result is : event process is dead")
                Logger.d("UniversalTracker", "Call start event Process method in App ON_START")
                startService(application?.applicationContext!!)
                return
            }
        }
        if (event === Lifecycle.Event.ON_STOP) {
            if (!isEventProcessAlive()) {
                Logger.d("UniversalTracker", "Check event Process when app onStop and Result is : event process is dead")
                Logger.d("UniversalTracker", "Call start event Process method in App ON_STOP")
                startService(application?.applicationContext!!)
                return
            }
        }
    }

    /**
     * The private constructor makes this holder-created object the only instance, and the
     * connection callbacks also reach it through instance.
     */
    companion object {
        val instance = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = EventServiceManager()
    }
}
