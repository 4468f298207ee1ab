package com.example.plugin

    /**
     * Generic callback; T fixes the result type passed to onCompleted.
     */
    private interface OnTaskCompletedListener<T> {
        fun onCompleted(result: T)
    }
