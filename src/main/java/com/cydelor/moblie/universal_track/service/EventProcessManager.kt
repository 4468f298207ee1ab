/*
 * Keeps one app-wide link from the app to the EventService. It binds the service, turns the
 * returned binder into an IEventProcessManager stored in mainProcessImpl, and restarts the service
 * when app lifecycle events find the event process dead. init must run before bindApplication,
 * onStateChanged or startEventProcessFromApp, because they dereference the stored Application with
 * !!. Liveness is judged from EventProcessEventReceiver.pid and the running process list, and the
 * connection state is shared with that receiver through its connected flag. If connecting throws,
 * the manager turns isolated-process mode off, calls the downgrade listener, unbinds and stops the
 * service.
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
import app.track.ChannelManager
import app.track.TrackLogger
import ipc.ConnectListener
import ipc.IEventProcessManager

/**
 * 多进程模式事件处理管理器
 */
class EventProcessManager private constructor() : LifecycleEventObserver {

    /**
     * Set only by init, and every Context this class uses comes from here.
     */
    private var application: Application? = null

    /**
     * One connection object is used for every bind, so unbindEventService releases the same
     * binding that bindEventService created.
     */
    private var serviceConnection: EventServiceConnection = EventServiceConnection()

    /**
     * Proxy to the event service binder, replaced on connect and set back to null in
     * onServiceDisconnected.
     */
    var mainProcessImpl: IEventProcessManager? = null

    private var connectListener: ConnectListener? = null

    /**
     * Invoked with the throwable when onServiceConnected fails, after isolated-process mode has
     * been switched off.
     */
    private var downgradeListener: ((throwable: Throwable) -> Unit)? = null

    /**
     * Does nothing unless isolated-process mode is on. ON_START and ON_STOP run the same check: if
     * the event process is not found alive, the service is started again through startService.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!ChannelManager.getInstance().isolateProcessEnabled) {
            return
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!isEventProcessAlive()) {
                TrackLogger.info(
                    "UniversalTracker",
                    "Check event Process when app onStart and Result is : event process is dead"
                )
                TrackLogger.info(
                    "UniversalTracker",
                    "Call start event Process method in App ON_START"
                )
                startEventProcess(application?.applicationContext!!)
            }
        } else if (event == Lifecycle.Event.ON_STOP) {
            if (!isEventProcessAlive()) {
                TrackLogger.info(
                    "UniversalTracker",
                    "Check event Process when app onStop and Result is : event process is dead"
                )
                TrackLogger.info(
                    "UniversalTracker",
                    "Call start event Process method in App ON_STOP"
                )
                startEventProcess(application?.applicationContext!!)
            }
        }
    }

    /**
     * The holder object creates the single instance on first access, and JVM class initialization
     * ensures only one is built.
     */
    private object InstanceHolder {
        val instance = EventProcessManager()
    }


    companion object {
        val instance: EventProcessManager = InstanceHolder.instance
    }

    /**
     * Only stores the application and the two callbacks, and binds nothing, so bindApplication
     * must be called afterwards.
     */
    fun init(application: Application, connectListener: ConnectListener, downgradeListener: (Throwable) -> Unit) {
        this.application = application
        this.connectListener = connectListener
        this.downgradeListener = downgradeListener
    }

    /**
     * 在Application中绑定服务
     */
    fun bindApplication() {
        bindEventService(application!!)
    }

    /**
     * 绑定事件处理服务
     */
    private fun bindEventService(context: Context) {
        // BIND_ABOVE_CLIENT marks the service as more important than this app's own process.
        // Exceptions from bindService are logged and swallowed, so a failed bind leaves
        // mainProcessImpl as it was.
        context.run {
            TrackLogger.error(
                "UniversalTracker",
                "Bind event process method has been called"
            )
            try {
                bindService(
                    Intent(context, EventService::class.java),
                    serviceConnection,
                    Context.BIND_ABOVE_CLIENT
                )
            } catch (e: Exception) {
                TrackLogger.error(
                    "UniversalTracker",
                    "bind event Process with exception  -->" + e.message
                )
            }
        }
    }

    internal inner class EventServiceConnection : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // If isolated-process mode was switched off in the meantime, the delivered binder is
            // ignored and nothing is stored.
            if (!ChannelManager.getInstance().isolateProcessEnabled) {
                TrackLogger.warn(
                    "UniversalTracker",
                    "MultiProcess mode has been close interrupt connect"
                )
                return
            }
            try {
                // With a null binder there is nothing to wrap, so the code restarts the service
                // when the process is found alive, or binds again when it is not, and then
                // returns.
                if (service == null) {
                    TrackLogger.error(
                        "UniversalTracker",
                        "onServiceConnected called but service IBinder is null"
                    )
                    if (isEventProcessAlive()) {
                        TrackLogger.info(
                            "UniversalTracker",
                            "Call start event Process method in onServiceConnected"
                        )
                        startEventProcessFromApp()
                    } else {
                        bindEventService(application!!)
                    }
                    return
                }
                //当mainProcessImpl对象为空或者service绑定对象有变，否则不重复绑定
                if (instance.mainProcessImpl == null || instance.mainProcessImpl?.asBinder() != service || !EventProcessEventReceiver.connected) {
                    instance.mainProcessImpl = IEventProcessManager.EventProcessStub.asInterface(service)
                    TrackLogger.info(
                        "UniversalTracker",
                        "mainProcessImpl object ----> ${instance.mainProcessImpl}")
                } else {
                    TrackLogger.info(
                        "UniversalTracker",
                        "already bind eventService return")
                    return
                }
                // Null from asInterface takes the same restart-or-rebind path as a null binder. On
                // success the listener is notified before connected is set to true.
                if (instance.mainProcessImpl == null) {
                    if (isEventProcessAlive()) {
                        TrackLogger.info(
                            "UniversalTracker",
                            "Call start event process method in service asInterface is null"
                        )
                        startEventProcessFromApp()
                    } else {
                        TrackLogger.info(
                            "UniversalTracker",
                            "Call bind event process method in service asInterface is null"
                        )
                        bindEventService(application!!)
                    }
                } else {
                    instance.connectListener?.onServiceConnected()
                    EventProcessEventReceiver.connected = true
                    TrackLogger.error("UniversalTracker", "Connected to Event Process")
                }
            } catch (t: Throwable) {
                TrackLogger.error(
                    "UniversalTracker",
                    "occur error is onService Connect Method msg ----> ${t.message}"
                )
                // Any failure while connecting moves tracking out of isolated mode. It clears
                // connected, tells the downgrade listener, then unbinds and stops the service
                // process.
                ChannelManager.getInstance().isolateProcessEnabled = false
                EventProcessEventReceiver.connected = false
                downgradeListener?.invoke(t)
                TrackLogger.error(
                    "UniversalTracker",
                    "downGradeListener has been called"
                )
                unbindEventService()
                killEventProcess()
            }
        }

        /**
         * Runs when the bound service's process goes away. It clears the proxy and the connected
         * flag, then sends an unbind broadcast restricted to this app's package.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            EventProcessEventReceiver.connected = false
            instance.mainProcessImpl = null
            val intent = Intent()
            intent.action = "gx.action.process.event.unbind"
            intent.setPackage(application?.packageName)
            application?.sendBroadcast(intent)
        }
    }

    /**
     * 判断事件处理进程是否存活
     */
    fun isEventProcessAlive(): Boolean {
        TrackLogger.info(
            "UniversalTracker",
            "Call check event Process is alive method"
        )
        // A pid of 0 means no event process pid is known, so the process counts as dead without
        // asking ActivityManager.
        if (EventProcessEventReceiver.pid == 0) {
            EventProcessEventReceiver.connected = false
            TrackLogger.info(
                "UniversalTracker",
                "Check result : event Process is dead"
            )
            return false
        }
        (application?.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager).run {
            // The process counts as alive only if a running process has the stored pid and is
            // named "<package>:event". For example, a matching pid named "pkg" fails, while
            // "pkg:event" passes.
            runningAppProcesses?.run {
                for (info in this) {
                    if (info.pid == EventProcessEventReceiver.pid) {
                        if (application?.applicationContext?.packageName + ":event" == info.processName) {
                            TrackLogger.info(
                                "UniversalTracker",
                                "Check result : event Process is alive with pid : ${info.pid}"
                            )
                            return true
                        }
                    }
                }
                // Reached when no entry matched. Clearing connected forces the next
                // onServiceConnected to rebuild the proxy.
                EventProcessEventReceiver.connected = false
                TrackLogger.info(
                    "UniversalTracker",
                    "Check result : event Process is dead"
                )
                return false
            }
        }
        // Reached only when runningAppProcesses is null, and in that case connected is left
        // unchanged.
        return false
    }

    /**
     * 从应用中启动事件处理服务
     */
    fun startEventProcessFromApp() = startEventProcess(application!!)

    /**
     * 启动事件处理服务
     */
    private fun startEventProcess(context: Context) {
        // Starts the service rather than binding, so it can keep running without a client.
        // Exceptions are logged and swallowed, and callers get no sign of failure.
        context.run {
            try {
                TrackLogger.error(
                    "UniversalTracker",
                    "start event Process method has been called"
                )
                startService(Intent(context, EventService::class.java))
            } catch (e: Exception) {
                TrackLogger.error(
                    "UniversalTracker",
                    "start event Process with exception  -->" + e.message
                )
            }
        }
    }

    /**
     * 结束事件处理进程
     */
    private fun killEventProcess() {
        // Stops the service first, and kills by pid only if the process still looks alive. Errors
        // from killProcess are ignored.
        application?.let {
            it.stopService(Intent(it, EventService::class.java))
        }
        if (isEventProcessAlive()) {
            try {
                TrackLogger.error(
                    "UniversalTracker",
                    "kill event process with pid : ${EventProcessEventReceiver.pid}"
                )
                Process.killProcess(EventProcessEventReceiver.pid)
            } catch (t: Throwable) {
                //ignored
            }
        }
    }

    /**
     * 反绑定服务
     */
    private fun unbindEventService() {
        // Releases the shared serviceConnection, and does nothing if init never stored an
        // application.
        application?.unbindService(serviceConnection)
    }

}
