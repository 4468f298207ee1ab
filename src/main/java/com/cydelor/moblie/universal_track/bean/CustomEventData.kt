package com.cydelor.moblie.universal_track.bean

/** The event that EventDataCreator builds. */
class CustomEventData : EventData()
