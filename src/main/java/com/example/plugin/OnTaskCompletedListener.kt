/*
 * Single-method callback interface that delivers a completed task's typed result.
 */
package com.example.plugin

    internal interface OnTaskCompletedListener<T> {
        fun onCompleted(result: T)
    }
